// Stand-in for the Jira REST client. SKELETON.
package com.atlassian.jira.rest.client.internal.async

import com.atlassian.jira.rest.client.api.domain.input.MyPermissionsInput
import java.net.URI

class Promise<T>(private val compute: () -> T) {
    fun claim(): T = compute()
}

class MyPermissionsRestClient {
    fun getMyPermissions(input: MyPermissionsInput): Promise<Any> = TODO()
}

class JiraRestClient {
    val myPermissionsRestClient: MyPermissionsRestClient = TODO()
}

class AsynchronousJiraRestClientFactory {
    fun createWithBasicHttpAuthentication(serverUri: URI, username: String, password: String): JiraRestClient = TODO()
}
