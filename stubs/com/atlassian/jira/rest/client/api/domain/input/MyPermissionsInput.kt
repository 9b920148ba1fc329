// Stand-in for the Jira REST client: the project or issue whose permissions are asked for.
package com.atlassian.jira.rest.client.api.domain.input

data class MyPermissionsInput(val projectKey: String?, val projectId: Long?, val issueKey: String?, val issueId: Long?)
