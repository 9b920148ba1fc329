/*
 * Builds certificate trees from a key store by placing each certificate under the entry whose
 * subject equals its issuer. Self-signed certificates are returned as the roots.
 */
package com.r3.corda.networkmanage.utilities.tools.printing

import net.corda.nodeapi.internal.crypto.X509KeyStore

fun buildCertificateTreesFromStore(certificatesStore: X509KeyStore): List<CertificateTreeNode>  =
        certificatesStore.aliases().asSequence()
                .map { it to certificatesStore.getCertificate(it) }
                .map { it.second.subjectX500Principal to CertificateTreeNode(it.first, it.second) }
                .toMap()
                .run {
                    val roots = mutableListOf<CertificateTreeNode>()

                    values.forEach {
                        // A certificate whose issuer is not in the store is left out of every
                        // tree. When subjects repeat, toMap keeps only the last certificate.
                        if (it.issuerPrincipal != it.subjectPrincipal) this[it.issuerPrincipal]?.children?.add(it)
                        else roots.add(it)
                    }

                    roots
                }
