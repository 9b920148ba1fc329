package com.r3.corda.networkmanage.utilities

/** Asks for a password on the console, without echo where a console is attached. */
fun readPassword(prompt: String): String {
    val console = System.console()
    if (console != null) return String(console.readPassword(prompt))
    print(prompt)
    return requireNotNull(readLine()) { "No password given for: $prompt" }
}
