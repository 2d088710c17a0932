package dex.cosmetics.util

import eu.pb4.placeholders.api.parsers.TextParserV1
import net.minecraft.class_2561
import net.minecraft.class_5250

object Texts {

    /** Parses placeholder-api formatted text into a mutable text; empty input gives empty text. */
    fun mm(string: String): class_5250 {
        // Empty input returns early without going through the parser.
        if (string.isEmpty()) return class_2561.method_43473()
        return TextParserV1.DEFAULT.parseNode(string).toText().method_27661()
    }

    /** Convenience for a list of lines. */
    fun mm(lines: List<String>): List<class_5250> = lines.map(::mm)
}
