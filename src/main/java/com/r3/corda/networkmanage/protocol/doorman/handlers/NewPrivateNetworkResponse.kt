package com.r3.corda.networkmanage.protocol.doorman.handlers

/** The doorman's answer to a private-network request: [errorMessage] is null when it succeeded. */
data class NewPrivateNetworkResponse(val errorMessage: String?)
