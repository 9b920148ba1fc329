// Stand-in for the Jira REST client: HTTP requests with basic authentication to Jira's REST API,
// run in the background; only the "my permissions" resource is served.
package com.atlassian.jira.rest.client.internal.async

import com.atlassian.jira.rest.client.api.RestClientException
import com.atlassian.jira.rest.client.api.domain.input.MyPermissionsInput
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

/**
 * A request under way. [claim] waits for its result; an HTTP error status is thrown as
 * [RestClientException], any other failure as a RuntimeException whose message is its cause's.
 */
class Promise<T>(private val future: CompletableFuture<T>) {
    fun claim(): T = try {
        future.join()
    } catch (e: CompletionException) {
        val cause = e.cause ?: e
        throw cause as? RestClientException ?: RuntimeException(cause)
    }
}

class MyPermissionsRestClient(private val serverUri: URI, private val authorization: String) {
    /** The user's permissions in the project or issue that [input] names; the result is Jira's JSON answer. */
    fun getMyPermissions(input: MyPermissionsInput): Promise<String> = Promise(CompletableFuture.supplyAsync {
        val query = listOfNotNull(input.projectKey?.let { "projectKey" to it }, input.projectId?.let { "projectId" to "$it" },
                input.issueKey?.let { "issueKey" to it }, input.issueId?.let { "issueId" to "$it" })
                .joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, Charsets.UTF_8)}" }
        val url = URI("${serverUri.toString().trimEnd('/')}/rest/api/2/mypermissions?$query").toURL()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("Authorization", authorization)
            connection.setRequestProperty("Accept", "application/json")
            val status = connection.responseCode
            if (status >= 400) throw RestClientException("Jira answered $status for $url", Optional.of(status))
            connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    })
}

class JiraRestClient(serverUri: URI, authorization: String) {
    val myPermissionsRestClient: MyPermissionsRestClient = MyPermissionsRestClient(serverUri, authorization)
}

class AsynchronousJiraRestClientFactory {
    fun createWithBasicHttpAuthentication(serverUri: URI, username: String, password: String): JiraRestClient =
            JiraRestClient(serverUri, "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.UTF_8)))
}
