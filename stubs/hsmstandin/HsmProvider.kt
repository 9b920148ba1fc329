// Stand-in for an HSM device and its JCA provider. SKELETON: to be written.
package hsmstandin

import java.security.Provider

class HsmException(val errorCode: Int, message: String) : Exception(message)

class HsmProvider(val device: String, val group: String, val specifier: Int, val storeExternal: Boolean) : Provider("HsmStandIn", "1.0", "HSM stand-in") {
    fun login(username: String, password: String): Unit = TODO()
    fun logoff(): Unit = TODO()
}
