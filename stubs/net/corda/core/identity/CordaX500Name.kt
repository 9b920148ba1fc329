// Stand-in for the network's legal identity name: an X.500 name that must hold O, L and C.
package net.corda.core.identity

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle

data class CordaX500Name(val x500Name: X500Name) {
    companion object {
        fun parse(name: String): CordaX500Name {
            val x500Name = try { X500Name(name) } catch (e: IllegalArgumentException) { throw IllegalArgumentException("Malformed X.500 name '$name'", e) }
            for ((attribute, label) in listOf(BCStyle.O to "O", BCStyle.L to "L", BCStyle.C to "C")) {
                require(x500Name.getRDNs(attribute).size == 1) { "X.500 name '$name' must have exactly one $label attribute" }
            }
            return CordaX500Name(x500Name)
        }
    }

    override fun toString(): String = x500Name.toString()
}
