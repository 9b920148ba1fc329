/*
 * Names each network management utility as an enum constant, with the client and server health
 * checks as separate entries.
 */
package com.r3.corda.networkmanage.utilities.tools

enum class Tool {
    CA_KEYGEN,
    ROOT_KEYGEN,
    JIRA_VALIDATE,
    DB_VALIDATE,
    NOTARY_REGISTRATION,
    KEY_COPIER,
    KEYSTORE_INSPECTOR,
    ERROR_CODE_CONVERTER,
    CRR_SUBMISSION_TOOL,
    HSM_CERT_GENERATOR,
    HSM_CRL_GENERATOR,
    CONFIG_UPGRADE,
    CLIENT_HEALTH_CHECK,
    SERVER_HEALTH_CHECK
}
