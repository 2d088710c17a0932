package dex.cosmetics.gui

/** Layout of the main menu screens: click zones over the background. */
object MainMenuLayout {
    /** Large click zone: opens the browser of the menu's type. */
    val BROWSER_SLOTS = listOf(2, 3, 4, 5, 6, 11, 12, 13, 14, 15, 20, 21, 22, 23, 24, 29, 30, 31, 32, 33, 38, 39, 40, 41, 42, 47, 48, 49, 50, 51)

    /** Click zone that moves to the next menu. */
    val NEXT_SLOTS = listOf(18, 19, 27, 28)

    /** Click zone that moves to the previous menu. */
    val PREV_SLOTS = listOf(25, 26, 34, 35)
}
