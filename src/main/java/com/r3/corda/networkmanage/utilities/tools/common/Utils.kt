/*
 * Holds a shared array of exactly two CertRole values: DOORMAN_CA and NETWORK_MAP.
 */
package com.r3.corda.networkmanage.utilities.tools.common

import net.corda.core.internal.CertRole

val ALLOWED_ROLES = arrayOf(CertRole.DOORMAN_CA, CertRole.NETWORK_MAP)
