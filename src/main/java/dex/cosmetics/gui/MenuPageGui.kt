package dex.cosmetics.gui

import dex.cosmetics.cosmetic.CosmeticType

import eu.pb4.sgui.api.ClickType
import eu.pb4.sgui.api.elements.GuiElementInterface
import eu.pb4.sgui.api.gui.SimpleGui

import net.minecraft.class_1713
import net.minecraft.class_3222
import net.minecraft.class_3917

/**
 * One page of the cosmetics menu: a glyph image on the title plus invisible
 * click targets (see [MenuLayout]) that drive the ring — the arrows cycle the
 * ring through a [TransitionGui], and the center opens the focused category's
 * browser.
 */
class MenuPageGui(
    player: class_3222,
    private val ring: MenuRing,
    private val focus: Int,
) : SimpleGui(class_3917.field_17327, player, false) {

    private val glyphs = MenuGlyphs(ring)

    init {
        // The title shows the focused category's resting glyph; the arrows animate away from this
        // same index.
        title = GuiBackground.menuImage(glyphs.rest(focus))
        populate()
    }

    private fun populate() {
        val openBrowser = GuiIcons.invisibleClickable {
            // ring[focus] wraps, so any focus index resolves to a category. The browser is built
            // before this page closes.
            val gui = browserFor(ring[focus], player)
            close(true)             // close silently, then open the browser
            gui.refresh()
            gui.open()
        }
        for (slot in MenuLayout.CENTER_SLOTS) this.setSlot(slot, openBrowser)

        // The left arrow cycles the ring right, so it plays cycleRight frames and lands on
        // afterCycleRight (focus - 1).
        val toLeftNeighbour = GuiIcons.invisibleClickable {
            close(true)
            TransitionGui.play(player, glyphs.cycleRightFrames(focus)) {
                // TransitionGui builds this only after its last frame. The new page reuses this
                // ring, so config is reread only by open and openFocused.
                MenuPageGui(it, ring, ring.afterCycleRight(focus))
            }
        }
        for (slot in MenuLayout.LEFT_ARROW_SLOTS) this.setSlot(slot, toLeftNeighbour)

        val toRightNeighbour = GuiIcons.invisibleClickable {
            close(true)
            TransitionGui.play(player, glyphs.cycleLeftFrames(focus)) {
                MenuPageGui(it, ring, ring.afterCycleLeft(focus))
            }
        }
        for (slot in MenuLayout.RIGHT_ARROW_SLOTS) this.setSlot(slot, toRightNeighbour)
    }

    override fun onClick(index: Int, type: ClickType, action: class_1713, element: GuiElementInterface?): Boolean {
        // Only slots holding an element click audibly; empty slots stay silent.
        if (element != null) GuiSounds.playClick(player)
        return super.onClick(index, type, action, element)
    }

    companion object {
        /** Opens the menu on the configured default category. */
        fun open(player: class_3222) {
            val ring = MenuRing.fromConfig()
            MenuPageGui(player, ring, ring.defaultFocus).open()
        }

        /** Opens the menu with [type] already in focus. */
        fun openFocused(player: class_3222, type: CosmeticType) {
            val ring = MenuRing.fromConfig()
            // A type missing from the enabled ring opens on the default focus instead.
            val index = ring.indexOf(type).takeIf { it >= 0 } ?: ring.defaultFocus
            MenuPageGui(player, ring, index).open()
        }

        /**
         * Only ITEM_SKIN gets the subclass whose click applies the skin to the held item.
         */
        private fun browserFor(type: CosmeticType, player: class_3222): CosmeticBrowserGui =
            if (type == CosmeticType.ITEM_SKIN) ItemSkinBrowserGui(player)
            else CosmeticBrowserGui(player, type)
    }
}
