package com.r3.corda.networkmanage.hsm.utils

fun mapCryptoServerException(exception: Exception): Exception = TODO()

@JvmName("mapCryptoServerExceptionOf")
fun Exception.mapCryptoServerException(): Exception = mapCryptoServerException(this)
