/*
 * Declares the sealed base for key settings, parsed through KeyConfigParser.
 */
package com.r3.corda.networkmanage.utilities.tools.common

import com.r3.corda.networkmanage.hsm.configuration.ProviderSpecificConfig
import com.r3.cordacrossports.CustomConfigParser

/**
 * Because the class is sealed, subtypes such as HsmKeyConfig must stay in this package and module.
 */
@CustomConfigParser(parser = KeyConfigParser::class)
sealed class KeyConfig(open val alias: String): ProviderSpecificConfig()
