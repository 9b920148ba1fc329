package com.r3.corda.networkmanage.hsm.authentication

import com.r3.corda.networkmanage.hsm.configuration.HsmUserConfig
import hsmstandin.HsmProvider

/**
 * The provider of the HSM at [device] (port@host) for the keys of [keyGroup]; [keySpecifier] and [storeExternal]
 * are passed on to the device.
 */
fun createProvider(keyGroup: String, keySpecifier: Int, device: String, storeExternal: Boolean = false): HsmProvider =
        HsmProvider(device, keyGroup, keySpecifier, storeExternal)

/**
 * Opens an authenticated session on the HSM: every configured user logs in before the keys are used.
 */
class Authenticator(private val users: List<HsmUserConfig>, private val provider: HsmProvider) {
    /**
     * Logs in each of the users with its password, runs [block] and returns its result. The provider is logged
     * off afterwards, also when a login or the block fails.
     */
    fun <T> connectAndAuthenticate(block: (HsmProvider, List<HsmUserConfig>) -> T): T {
        try {
            users.forEach { provider.login(it.username, it.password) }
            return block(provider, users)
        } finally {
            provider.logoff()
        }
    }
}
