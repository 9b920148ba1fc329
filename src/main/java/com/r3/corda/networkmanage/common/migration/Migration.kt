package com.r3.corda.networkmanage.common.migration

// SKELETON
enum class MigrationType { DOORMAN, NETWORK_MAP }

interface Migration {
    val type: MigrationType
    val targetSchema: String?
    fun run()
}
