// Stand-in for the node API's policy on config keys that the target class does not declare.
package net.corda.nodeapi.internal.config

import org.slf4j.Logger

enum class UnknownConfigKeysPolicy {
    FAIL, IGNORE;

    fun handle(unknownKeys: Set<String>, logger: Logger) = when (this) {
        FAIL -> com.r3.cordacrossports.UnknownConfigKeysPolicy.FAIL.handle(unknownKeys, logger)
        IGNORE -> com.r3.cordacrossports.UnknownConfigKeysPolicy.IGNORE.handle(unknownKeys, logger)
    }
}
