// Stand-in for Placeholder API's TextParserV1: parses nested `<colour>..</colour>` tags; everything else stays literal.
package eu.pb4.placeholders.api.parsers

import eu.pb4.placeholders.api.node.LiteralNode
import eu.pb4.placeholders.api.node.ParentNode
import eu.pb4.placeholders.api.node.TextNode
import net.minecraft.class_124

class TextParserV1 private constructor() {

    private class Open(val color: class_124?) {
        val children = ArrayList<TextNode>()
    }

    /** Tags name a colour formatting (as class_124.method_533 reads it); an unclosed tag runs to the end. */
    fun parseNode(input: String): TextNode {
        val stack = ArrayDeque<Open>().apply { addLast(Open(null)) }
        val literal = StringBuilder()
        fun flush() {
            if (literal.isNotEmpty()) stack.last().children += LiteralNode(literal.toString())
            literal.setLength(0)
        }
        fun close(top: Open) {
            stack.removeLast()
            stack.last().children += ParentNode(top.children, top.color)
        }

        var i = 0
        while (i < input.length) {
            val end = if (input[i] == '<') input.indexOf('>', i) else -1
            val tag = if (end > i) input.substring(i + 1, end) else ""
            val color = colorOf(tag.removePrefix("/"))
            val closing = tag.startsWith("/")
            val target = stack.indexOfLast { it.color == color } // the innermost open span of that colour
            when {
                color == null || (closing && target < 1) -> { literal.append(input[i++]); continue }
                !closing -> { flush(); stack.addLast(Open(color)) }
                else -> { flush(); while (stack.size > target) close(stack.last()) }
            }
            i = end + 1
        }
        flush()
        while (stack.size > 1) close(stack.last())
        return ParentNode(stack.last().children)
    }

    private fun colorOf(name: String): class_124? =
        class_124.method_533(name)?.takeIf { it.method_532() != null }

    companion object {
        @JvmField
        val DEFAULT = TextParserV1()
    }
}
