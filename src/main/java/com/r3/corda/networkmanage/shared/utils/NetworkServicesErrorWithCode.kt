package com.r3.corda.networkmanage.shared.utils

/** A failure that ends the program with [code]. */
class NetworkServicesErrorWithCode(message: String, val code: Int) : Exception(message)
