package com.r3.corda.networkmanage.utilities.tools.generator

/** A fault in the certificate hierarchy config, found before anything is generated. */
data class CertificateHierarchyConfigError(val message: String)
