@file:JvmName("CertificatesValidatorKt")

package com.r3.corda.networkmanage.utilities.tools

import com.r3.corda.networkmanage.utilities.tools.printing.CertificateTreeNode
import net.corda.core.internal.CertRole

/**
 * Depth-first and pre-order: the node is tested before its children, and the first match wins.
 * Returns null if the whole subtree lacks the role.
 */
internal fun findCertificateWithRole(certificateNode: CertificateTreeNode, expectedRole: CertRole) : CertificateTreeNode? {
    if(certificateNode.certRole == expectedRole){
        return certificateNode
    }
    for(child in certificateNode.children){
        val successorCertificateNode = findCertificateWithRole(child, expectedRole)
        if(successorCertificateNode != null){
            return successorCertificateNode
        }
    }
    return null
}
