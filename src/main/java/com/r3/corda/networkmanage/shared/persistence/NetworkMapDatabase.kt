package com.r3.corda.networkmanage.shared.persistence

import net.corda.nodeapi.internal.persistence.CordaPersistence
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import java.util.Properties

// SKELETON: to be completed by the persistence work.
fun configureNetworkMapDatabase(dataSourceProperties: Properties, databaseConfig: DatabaseConfig): CordaPersistence = TODO()
