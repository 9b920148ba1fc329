// Stand-in for the Jira REST client. SKELETON.
package com.atlassian.jira.rest.client.api

import java.util.Optional

class RestClientException(message: String, val statusCode: Optional<Int>) : RuntimeException(message)
