package dex.cosmetics.gui

/**
 * Chest-frame slot layout of the cosmetics menu: the clickable center block
 * and the two arrow blocks on either side.
 */
object MenuLayout {
    /** Centred, clickable slots that open the focused category. */
    val CENTER_SLOTS = listOf(12, 13, 14, 21, 22, 23, 30, 31, 32, 39, 40, 41)

    /** 2x2 block at the left edge acting as the left arrow. */
    val LEFT_ARROW_SLOTS = listOf(18, 19, 27, 28)

    /** 2x2 block at the right edge: [LEFT_ARROW_SLOTS] mirrored (column x -> 8 - x). */
    val RIGHT_ARROW_SLOTS = listOf(25, 26, 34, 35)
}
