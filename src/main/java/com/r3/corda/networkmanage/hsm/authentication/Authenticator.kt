package com.r3.corda.networkmanage.hsm.authentication

import com.r3.corda.networkmanage.hsm.configuration.HsmUserConfig
import hsmstandin.HsmProvider

fun createProvider(keyGroup: String, keySpecifier: Int, device: String, storeExternal: Boolean = false): HsmProvider =
        HsmProvider(device, keyGroup, keySpecifier, storeExternal)

class Authenticator(private val users: List<HsmUserConfig>, private val provider: HsmProvider) {
    fun <T> connectAndAuthenticate(block: (HsmProvider, List<HsmUserConfig>) -> T): T = TODO()
}
