@file:JvmName("JiraStandIn")
// Stand-in for a Jira server: serves the REST resource /rest/api/2/mypermissions on 127.0.0.1 for
// the users, passwords and project keys it is started with. A request without a known user is
// answered 401, a wrong password 403, an unknown project 404, else 200 with the user's permissions.
package jirastandin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import kotlin.system.exitProcess

/** Serves Jira's permissions resource on 127.0.0.1:[port] (0 picks a free port); [close] stops it. */
class JiraStandInServer(port: Int, private val users: Map<String, String>, private val projects: Set<String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/rest/api/2/mypermissions") { exchange ->
            val credentials = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ") }
                    ?.let { String(Base64.getDecoder().decode(it.removePrefix("Basic ")), Charsets.UTF_8).split(":", limit = 2) }
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
            val (status, body) = when {
                credentials == null || credentials.size != 2 || credentials[0] !in users -> 401 to """{"errorMessages":["Unauthorized"]}"""
                users[credentials[0]] != credentials[1] -> 403 to """{"errorMessages":["Forbidden"]}"""
                query["projectKey"] !in projects -> 404 to """{"errorMessages":["No project could be found with key '${query["projectKey"]}'."]}"""
                else -> 200 to """{"permissions":{"BROWSE_PROJECTS":{"key":"BROWSE_PROJECTS","havePermission":true},""" +
                        """"CREATE_ISSUES":{"key":"CREATE_ISSUES","havePermission":true}}}"""
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

private const val USAGE = "Usage: JiraStandIn --port PORT --user NAME:PASSWORD [--user ...] --project KEY [--project ...]"

/** Starts the stand-in Jira and runs until it is stopped. */
fun main(args: Array<String>) {
    if (args.size % 2 != 0) exitWith(USAGE)
    val options = args.toList().chunked(2).map { (name, value) -> name to value }
    if (options.any { it.first !in setOf("--port", "--user", "--project") }) exitWith(USAGE)
    val port = options.lastOrNull { it.first == "--port" }?.second?.toIntOrNull() ?: exitWith(USAGE)
    val users = options.filter { it.first == "--user" && ":" in it.second }.associate { it.second.substringBefore(":") to it.second.substringAfter(":") }
    val projects = options.filter { it.first == "--project" }.map { it.second }.toSet()
    val server = JiraStandInServer(port, users, projects)
    println("Stand-in Jira listening on http://127.0.0.1:${server.port} for users ${users.keys.sorted()} and projects ${projects.sorted()}")
}

private fun exitWith(message: String): Nothing {
    System.err.println(message)
    exitProcess(2)
}
