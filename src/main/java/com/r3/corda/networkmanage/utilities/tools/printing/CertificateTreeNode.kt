/*
 * Wraps a key store certificate with its alias and its child nodes so the console tree printer can
 * walk it and label it. The role is read once, at construction.
 */
package com.r3.corda.networkmanage.utilities.tools.printing

import io.bretty.console.tree.PrintableTreeNode
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal
import net.corda.core.internal.CertRole

data class CertificateTreeNode(val certificateAlias: String, val certificate: X509Certificate, val children: MutableList<CertificateTreeNode> = ArrayList()) : PrintableTreeNode {
    val certRole: CertRole? = CertRole.extract(certificate)
    val issuerPrincipal: X500Principal get() = certificate.issuerX500Principal
    val subjectPrincipal: X500Principal get() = certificate.subjectX500Principal

    override fun children(): MutableList<out PrintableTreeNode> = children

    override fun name(): String {
        // The label is the alias alone when the certificate has no role. Otherwise it is the alias
        // followed by ": [certRole: <role name>]".
        return "${certificateAlias}${if(certRole == null) "" else ": [certRole: ${certRole.name}]"}"
    }

}
