package com.r3.corda.networkmanage.common.utils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Keeps the detail, such as the parsed configs, out of the console. */
val logger: Logger = LoggerFactory.getLogger("NetworkServicesTools")

/** Tells the user on the console what a tool does. */
val consoleLogger: Logger = LoggerFactory.getLogger("console")

/** Prints the menus and check results of the interactive tools on the console. */
val menuLogger: Logger = LoggerFactory.getLogger("menu")
