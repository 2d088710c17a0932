// Stand-in for Brigadier's CommandSyntaxException: a command line that could not be parsed or run.
package com.mojang.brigadier.exceptions

/**
 * Only a message, unlike Brigadier's, which also carries a type.
 */
class CommandSyntaxException(message: String) : Exception(message)
