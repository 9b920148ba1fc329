package com.r3.corda.networkmanage.shared.errors

/** Outcomes of the Jira validation; the ordinal is the program's exit code, so the first one is success. */
enum class JiraValidateExitFlags(private val message: String) {
    Success("Jira credentials validated"),
    NotConfiguredAsDoorman("The config file has no doorman section"),
    JiraNotConfigured("The doorman workflow has no Jira settings"),
    InvalidUser("Jira rejected the user"),
    InvalidPassword("Jira rejected the password"),
    InvalidProject("Jira has no project with the key, or the user may not see it:"),
    InvalidUrl("Jira cannot be reached at the address"),
    UnknownError("Unknown error while validating the Jira settings");

    fun msg(detail: String): String = if (detail.isEmpty()) message else "$message $detail"
}
