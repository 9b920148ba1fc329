// Stand-in for the messaging library's socket settings. SKELETON.
package com.r3.ezm.core.sockets

import java.nio.file.Path

data class SslConfig(val keyStore: Path, val keyStorePassword: String, val trustStore: Path, val trustStorePassword: String)

data class SocketConfig(val ssl: SslConfig? = null, val reconnect: Boolean = false)
