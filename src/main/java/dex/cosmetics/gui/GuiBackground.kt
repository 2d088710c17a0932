package dex.cosmetics.gui

import com.google.gson.JsonParser
import dex.cosmetics.DexCosmetics
import dex.cosmetics.cosmetic.CosmeticType
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_5250
import kotlin.math.abs

/**
 * Renders the in-game GUI backgrounds defined in the gui.json font.
 *
 * The image is placed using the bitmap glyph directly, with the corresponding
 * x_offset from the JSON applied as a space-character prefix.
 */
object GuiBackground {
    val FONT: class_2960 = DexCosmetics.id("gui")

    /**
     * Menu background font used by the main menu GUI.
     * Chest titles are inset 8 px from the left — we counter that with MENU_X_OFFSET.
     */
    val MENU_FONT: class_2960 = DexCosmetics.id("menu")
    /**
     * spaceFor(-8) is exactly one character, the -8 entry of SPACE_CHARS.
     */
    private const val MENU_X_OFFSET = -8  // px left to offset chest GUI title padding

    /** Glyph code points from gui.json. */
    object Glyph {
        val HATS   = 0xE002.toChar().toString()
        val BACK   = 0xE003.toChar().toString()
        val EFFECTS   = 0xE004.toChar().toString()
        val ITEMS   = 0xE005.toChar().toString()

        // Arrow variants per section (right arrow, both arrows, left arrow)
        val HATS_RIGHT_ARROW    = 0xE009.toChar().toString()
        val HATS_BOTH_ARROWS    = 0xE00A.toChar().toString()
        val HATS_LEFT_ARROW     = 0xE00B.toChar().toString()

        val ITEMS_RIGHT_ARROW   = 0xE00C.toChar().toString()
        val ITEMS_BOTH_ARROWS   = 0xE00D.toChar().toString()
        val ITEMS_LEFT_ARROW    = 0xE00E.toChar().toString()

        val EFFECTS_RIGHT_ARROW  = 0xE00F.toChar().toString()
        val EFFECTS_BOTH_ARROWS  = 0xE010.toChar().toString()
        val EFFECTS_LEFT_ARROW   = 0xE011.toChar().toString()

        val BACK_RIGHT_ARROW    = 0xE012.toChar().toString()
        val BACK_BOTH_ARROWS    = 0xE013.toChar().toString()
        val BACK_LEFT_ARROW     = 0xE014.toChar().toString()

        val BALLOONS            = 0xE015.toChar().toString()
        val BALLOONS_RIGHT_ARROW = 0xE016.toChar().toString()
        val BALLOONS_BOTH_ARROWS = 0xE017.toChar().toString()
        val BALLOONS_LEFT_ARROW  = 0xE018.toChar().toString()

        val POKEMON             = 0xE019.toChar().toString()
        val POKEMON_RIGHT_ARROW = 0xE01A.toChar().toString()
        val POKEMON_BOTH_ARROWS = 0xE01B.toChar().toString()
        val POKEMON_LEFT_ARROW  = 0xE01C.toChar().toString()

        // The earlier fixed four-page menu draws the carousel's own glyphs for its category.
        val MENU_HATS: String get() = menuRest(CosmeticType.HAT)
        val MENU_ITEMS: String get() = menuRest(CosmeticType.ITEM_SKIN)
        val MENU_EFFECTS: String get() = menuRest(CosmeticType.EFFECT)
        val MENU_BACK: String get() = menuRest(CosmeticType.BACKPACK)

        val HATS_RIGHT_FRAMES: List<String> get() = menuRightFrames(CosmeticType.HAT)
        val ITEMS_RIGHT_FRAMES: List<String> get() = menuRightFrames(CosmeticType.ITEM_SKIN)
        val EFFECTS_RIGHT_FRAMES: List<String> get() = menuRightFrames(CosmeticType.EFFECT)
        val BACK_RIGHT_FRAMES: List<String> get() = menuRightFrames(CosmeticType.BACKPACK)

        /**
         * These getters rebuild the ring on every read instead of storing a value.
         */
        private fun menuRest(type: CosmeticType): String =
            MenuRing.fromConfig().let { MenuGlyphs(it).rest(it.indexOf(type)) }

        private fun menuRightFrames(type: CosmeticType): List<String> =
            MenuRing.fromConfig().let { MenuGlyphs(it).cycleRightFrames(it.indexOf(type)) }
    }

    /**
     * Returns a styled [class_5250] for the plain background image (no section text).
     */
    fun imageOnly(glyph: String): class_5250 {
        val style  = class_2583.field_24360.method_27704(FONT).method_10977(class_124.field_1068)
        val offset = xOffsets[glyph] ?: 0
        // A glyph with no x_offset entry gets no prefix, because spaceFor(0) is empty.
        return class_2561.method_43470(spaceFor(offset) + glyph).method_10862(style)
    }

    /**
     * Returns a styled [class_5250] for the chest main-menu background.
     * Applies a left-shift (negative space) to negate the chest-GUI 8 px title padding.
     */
    fun menuImage(glyph: String): class_5250 {
        val style = class_2583.field_24360.method_27704(MENU_FONT).method_10977(class_124.field_1068)
        // The space characters use MENU_FONT here, so that font must define the same space code
        // points as the gui font. gui.json offsets are not applied.
        return class_2561.method_43470(spaceFor(MENU_X_OFFSET) + glyph).method_10862(style)
    }

    /**
     * Returns a styled [class_5250] that is ready to use as a GUI title.
     *
     * @param glyph      The gui.json glyph to render behind the text.
     * @param label      The text label to place on top of the image.
     * @param rewindPixels Number of pixels to move back after the image
     *                   so that [label] starts at the correct horizontal position.
     */
    fun imageWithLabel(
        glyph: String,
        label: class_2561,
        rewindPixels: Int,
    ): class_5250 {
        val style  = class_2583.field_24360.method_27704(FONT).method_10977(class_124.field_1068)
        val offset = xOffsets[glyph] ?: 0
        val composed = class_2561.method_43470(spaceFor(offset) + glyph)
            .method_10862(style)

        // append rewind space to bring cursor back so label lands on top of the image
        val rewind = spaceFor(-rewindPixels)
        if (rewind.isNotEmpty()) {
            composed.method_10852(
                class_2561.method_43470(rewind).method_10862(style)
            )
        }

        // The label goes after the rewind so it starts rewindPixels to the left of where the image
        // ended.
        composed.method_10852(label)
        return composed
    }

    /**
     * The keys cover plus and minus each size that spaceFor walks; removing one shortens any
     * offset that needs it.
     */
    private val SPACE_CHARS: Map<Int, String> = mapOf(
        256  to 0xE208.toChar().toString(),
        128  to 0xE207.toChar().toString(),
         64  to 0xE206.toChar().toString(),
         32  to 0xE205.toChar().toString(),
         16  to 0xE204.toChar().toString(),
          8  to 0xE203.toChar().toString(),
          4  to 0xE202.toChar().toString(),
          2  to 0xE201.toChar().toString(),
          1  to 0xE200.toChar().toString(),
          -1 to 0xE100.toChar().toString(),
          -2 to 0xE101.toChar().toString(),
          -4 to 0xE102.toChar().toString(),
          -8 to 0xE103.toChar().toString(),
         -16 to 0xE104.toChar().toString(),
         -32 to 0xE105.toChar().toString(),
         -64 to 0xE106.toChar().toString(),
        -128 to 0xE107.toChar().toString(),
        -256 to 0xE108.toChar().toString(),
    )

    /** Returns a space-character string that moves the cursor by [px] pixels. */
    private fun spaceFor(px: Int): String {
        // Zero yields an empty string, which imageWithLabel checks to skip appending an empty
        // rewind sibling.
        if (px == 0) return ""
        val sign = if (px < 0) -1 else 1
        var remaining = abs(px)
        val sb = StringBuilder()
        // Sizes are powers of two, so the greedy pass writes the fewest space glyphs: 300 becomes
        // 256 + 32 + 8 + 4, four characters.
        for (size in intArrayOf(256, 128, 64, 32, 16, 8, 4, 2, 1)) {
            while (remaining >= size) {
                // Every sign times size used here must be a key in SPACE_CHARS, or the loop stops
                // early and fewer pixels are moved.
                sb.append(SPACE_CHARS[sign * size] ?: break)
                remaining -= size
            }
        }
        return sb.toString()
    }

    /** Maps each glyph to its x_offset value (parsed once from gui.json). */
    private val xOffsets: Map<String, Int> = loadXOffsets()

    private fun loadXOffsets(): Map<String, Int> {
        val path = "assets/dex_cosmetics/font/gui.json"
        val cl  = javaClass.classLoader

        val stream = cl.getResourceAsStream(path)
        // With no file, every glyph gets offset 0 and the images stay where the font puts them.
        if (stream == null) {
            DexCosmetics.LOGGER.warn("Font config $path not found on classpath; GUI bitmaps will not be horizontally shifted")
            return emptyMap()
        }

        val json  = stream.bufferedReader().use { it.readText() }
        val result = mutableMapOf<String, Int>()

        try {
            val providers = JsonParser.parseString(json).asJsonObject
                .getAsJsonArray("providers")

            for (provider in providers) {
                val obj  = provider.asJsonObject
                // Only bitmap providers are read. A missing x_offset counts as 0, and a provider
                // with no chars is skipped.
                if (obj.get("type")?.asString != "bitmap") continue
                val xOffset = obj.get("x_offset")?.asInt ?: 0
                val chars = obj.getAsJsonArray("chars") ?: continue
                // The key is a whole chars row, so a single-glyph lookup only matches a row
                // holding just that glyph. A later provider overwrites an earlier one for the same
                // row.
                for (ch in chars) result[ch.asString] = xOffset
            }
        } catch (e: Exception) {
            // Entries added before the failure are kept, so the map can be partial.
            DexCosmetics.LOGGER.warn("Failed to parse $path for x_offset values", e)
        }

        return result
    }
}
