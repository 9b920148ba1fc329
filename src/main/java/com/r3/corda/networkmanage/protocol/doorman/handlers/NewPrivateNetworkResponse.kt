package com.r3.corda.networkmanage.protocol.doorman.handlers

// SKELETON
data class NewPrivateNetworkResponse(val errorMessage: String?)
