// Stand-in for Minecraft 1.21.1 text (Text, MutableText, Style, Formatting): only what Dex Cosmetics calls.
package net.minecraft

/** Text: a piece of content with a style, followed by sibling texts. */
abstract class class_2561 {
    abstract val content: String
    abstract val style: class_2583
    abstract val siblings: List<class_2561>

    /** Plain text: own content, then the siblings', depth first. */
    val string: String get() = content + siblings.joinToString("") { it.string }

    fun method_27661(): class_5250 =
        class_5250(content).also { copy -> copy.style = style; siblings.mapTo(copy.siblings) { it.method_27661() } }

    /**
     * Gives the plain string, whereas Minecraft's MutableText prints a debug form that shows its
     * content, siblings and style.
     */
    override fun toString() = string

    companion object {
        @JvmStatic fun method_43470(string: String): class_5250 = class_5250(string)
        @JvmStatic fun method_43473(): class_5250 = class_5250("")
    }
}

/** MutableText. */
class class_5250(override val content: String) : class_2561() {
    override var style: class_2583 = class_2583.field_24360
    override val siblings: MutableList<class_2561> = mutableListOf()

    fun method_10852(text: class_2561): class_5250 = apply { siblings += text }
    fun method_10862(style: class_2583): class_5250 = apply { this.style = style }
}

/** Style: colour and font (null = not set). */
data class class_2583(val color: class_124?, val font: class_2960?) {
    fun method_10977(color: class_124): class_2583 = copy(color = color)
    fun method_27704(font: class_2960): class_2583 = copy(font = font)

    companion object {
        @JvmField val field_24360 = class_2583(null, null)
    }
}

/** Formatting: the 16 chat colours, then the non-colour formattings. Not an enum, so constants keep their real names. */
class class_124 private constructor(val name: String, private val colorValue: Int?) {
    fun method_532(): Int? = colorValue
    override fun toString() = name

    companion object {
        @JvmField val BLACK = class_124("BLACK", 0x000000)
        @JvmField val DARK_BLUE = class_124("DARK_BLUE", 0x0000AA)
        @JvmField val DARK_GREEN = class_124("DARK_GREEN", 0x00AA00)
        @JvmField val DARK_AQUA = class_124("DARK_AQUA", 0x00AAAA)
        @JvmField val DARK_RED = class_124("DARK_RED", 0xAA0000)
        @JvmField val DARK_PURPLE = class_124("DARK_PURPLE", 0xAA00AA)
        @JvmField val GOLD = class_124("GOLD", 0xFFAA00)
        @JvmField val GRAY = class_124("GRAY", 0xAAAAAA)
        @JvmField val DARK_GRAY = class_124("DARK_GRAY", 0x555555)
        @JvmField val BLUE = class_124("BLUE", 0x5555FF)
        @JvmField val GREEN = class_124("GREEN", 0x55FF55)
        @JvmField val AQUA = class_124("AQUA", 0x55FFFF)
        @JvmField val RED = class_124("RED", 0xFF5555)
        @JvmField val LIGHT_PURPLE = class_124("LIGHT_PURPLE", 0xFF55FF)
        @JvmField val YELLOW = class_124("YELLOW", 0xFFFF55)
        @JvmField val field_1068 = class_124("WHITE", 0xFFFFFF)
        @JvmField val OBFUSCATED = class_124("OBFUSCATED", null)
        @JvmField val BOLD = class_124("BOLD", null)
        @JvmField val STRIKETHROUGH = class_124("STRIKETHROUGH", null)
        @JvmField val UNDERLINE = class_124("UNDERLINE", null)
        @JvmField val ITALIC = class_124("ITALIC", null)
        @JvmField val RESET = class_124("RESET", null)

        private val ALL = arrayOf(BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY,
            BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, field_1068, OBFUSCATED, BOLD, STRIKETHROUGH, UNDERLINE, ITALIC, RESET)

        private fun key(name: String) = name.lowercase().replace("_", "")

        @JvmStatic fun values(): Array<class_124> = ALL.copyOf()

        /** By name, ignoring case and underscores; null when unknown. */
        @JvmStatic fun method_533(name: String?): class_124? = name?.let { n -> ALL.firstOrNull { key(it.name) == key(n) } }
    }
}
