/*
 * Lets picocli turn an option string into a UUID, and reports any malformed or null value as a
 * picocli conversion error that quotes the input.
 */
package com.r3.corda.networkmanage.utilities.tools.pnminterface

import java.util.UUID

import picocli.CommandLine

/**
 * Class for UUID Type converter for picocli
 */
class UUIDConverter : CommandLine.ITypeConverter<UUID> {
    override fun convert(value: String?): UUID {
        return try {
            UUID.fromString(value)
        } catch (ex: Exception) {
            throw CommandLine.TypeConversionException("\"$value\" is an invalid UUID")
        }
    }
}
