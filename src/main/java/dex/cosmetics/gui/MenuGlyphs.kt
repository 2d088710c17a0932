package dex.cosmetics.gui

/**
 * The menu's focus-ring glyphs.
 *
 * Each category has one resting glyph plus [FRAMES] frames for cycling right
 * and [FRAMES] frames for cycling left. The glyphs are consecutive codepoints
 * starting at [BASE]: first all resting glyphs, then all right-cycle frames,
 * then all left-cycle frames.
 */
class MenuGlyphs(private val ring: MenuRing) {

    /**
     * The ring size is read once, so glyph offsets assume the ring never changes size after
     * construction.
     */
    private val n = ring.size

    private val restBase: Int = BASE
    private val rightBase: Int = BASE + n
    /**
     * Worked example with 5 categories: resting glyphs are 0xE300..0xE304, right-cycle frames
     * start at 0xE305, and left-cycle frames start at 0xE305 + 5*8 = 0xE32D.
     */
    private val leftBase: Int = BASE + n + n * FRAMES

    fun rest(index: Int): String =
        Character.toChars(restBase + index).concatToString()

    /**
     * Expects index in 0 until n and frame in 0 until FRAMES; other values land on another
     * category's glyphs.
     */
    fun cycleRight(index: Int, frame: Int): String =
        Character.toChars(rightBase + index * FRAMES + frame).concatToString()

    fun cycleLeft(index: Int, frame: Int): String =
        Character.toChars(leftBase + index * FRAMES + frame).concatToString()

    fun cycleRightFrames(index: Int): List<String> =
        (0 until FRAMES).map { cycleRight(index, it) }

    fun cycleLeftFrames(index: Int): List<String> =
        (0 until FRAMES).map { cycleLeft(index, it) }

    companion object {
        /** Codepoint of the first focus-ring glyph. */
        const val BASE = 0xE300

        /** Frames per cycle animation. */
        const val FRAMES = 8
    }
}
