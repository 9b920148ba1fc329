/*
 * Captures what the "NetworkServicesTools" logback logger records while a block runs. It turns the
 * logger on at INFO, attaches a started ListAppender for the block's duration, then joins the
 * formatted messages with newlines.
 */
package com.r3.corda.networkmanage.utilities.tools

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.slf4j.LoggerFactory

/** Runs [block] with the detail logger on, and returns what it logged. */
fun detailLog(block: () -> Unit): String {
    val logger = LoggerFactory.getLogger("NetworkServicesTools") as Logger
    val appender = ListAppender<ILoggingEvent>().apply { start() }
    logger.level = Level.INFO
    logger.addAppender(appender)
    try {
        block()
    } finally {
        logger.detachAppender(appender)
        // The level goes back to OFF, not to what it was before, so detail logging stays off
        // between calls even when block throws.
        logger.level = Level.OFF
    }
    return appender.list.joinToString("\n") { it.formattedMessage }
}
