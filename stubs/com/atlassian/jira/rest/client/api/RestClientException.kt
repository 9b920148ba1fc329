// Stand-in for the Jira REST client: the failure of a request that Jira answered with an HTTP error
// status.
package com.atlassian.jira.rest.client.api

import java.util.Optional

class RestClientException(message: String, val statusCode: Optional<Int>) : RuntimeException(message)
