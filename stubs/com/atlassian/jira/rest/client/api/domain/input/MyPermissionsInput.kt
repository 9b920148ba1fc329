// Stand-in for the Jira REST client. SKELETON.
package com.atlassian.jira.rest.client.api.domain.input

data class MyPermissionsInput(val projectKey: String?, val projectId: Long?, val issueKey: String?, val issueId: Long?)
