// Stand-in for Placeholder API's text nodes: a parsed tree (literal text, colour spans) that turns into Minecraft text.
package eu.pb4.placeholders.api.node

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_5250

interface TextNode {
    fun toText(): class_2561
}

class LiteralNode(val value: String) : TextNode {
    override fun toText(): class_5250 = class_2561.method_43470(value)
}

/** An unstyled parent; with [color] set, its children are drawn in that colour (they sit as styled siblings). */
open class ParentNode(val children: List<TextNode>, val color: class_124? = null) : TextNode {
    override fun toText(): class_5250 {
        val text = class_2561.method_43473()
        if (color != null) text.method_10862(class_2583.field_24360.method_10977(color))
        children.forEach { text.method_10852(it.toText()) }
        return text
    }
}
