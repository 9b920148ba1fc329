package com.r3.corda.networkmanage.shared.errors

/** Outcomes of the Jira validation; the ordinal is the program's exit code, so the first one is success. */
enum class JiraValidateExitFlags(private val message: String) {
    Success("Jira credentials validated"),
    NotConfiguredAsDoorman("The config file has no doorman section"),
    JiraNotConfigured("The doorman's workflow has no Jira settings (address, projectCode, username, password)"),
    InvalidUser("Jira does not know the user"),
    InvalidPassword("Jira rejected the user's password"),
    InvalidProject("Jira has no project, visible to the user, with the key"),
    InvalidUrl("Jira's host is unknown in the address"),
    UnknownError("Unknown error while validating the Jira settings");

    /** The message, followed by [detail] when there is one. */
    fun msg(detail: String): String = if (detail.isEmpty()) message else "$message $detail"
}
