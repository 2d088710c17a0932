/*
 * Hats page of the main menu. The title is set to the page's background image, and invisible
 * clickable elements are laid over the zones from MainMenuLayout. The large zone opens a hat
 * browser. The side zones close this screen and play a transition to the items page (next) or the
 * back page (previous).
 */
package dex.cosmetics.gui

import dex.cosmetics.cosmetic.CosmeticType
import eu.pb4.sgui.api.ClickType
import eu.pb4.sgui.api.elements.GuiElementInterface
import eu.pb4.sgui.api.gui.SimpleGui
import net.minecraft.class_1713
import net.minecraft.class_3222
import net.minecraft.class_3917

/** Main menu: hats. */
class CosmeticsRootGui(player: class_3222) : SimpleGui(class_3917.field_17327, player, false) {

    init {
        title = GuiBackground.menuImage(GuiBackground.Glyph.MENU_HATS)
        populate()
    }

    private fun populate() {
        // One element instance is shared by every browser slot. The browser is built and refreshed
        // before it is opened, so its contents are in place when it is shown.
        val openHats = GuiIcons.invisibleClickable {
            val gui = CosmeticBrowserGui(player, CosmeticType.HAT)
            close(true)
            gui.refresh()
            gui.open()
        }
        MainMenuLayout.BROWSER_SLOTS.forEach { setSlot(it, openHats) }

        val toItems = GuiIcons.invisibleClickable {
            this.close(true)
            TransitionGui.play(player, GuiBackground.Glyph.HATS_RIGHT_FRAMES) { MenuItemsGui(it) }
        }
        MainMenuLayout.NEXT_SLOTS.forEach { setSlot(it, toItems) }

        val toBack = GuiIcons.invisibleClickable {
            this.close(true)
            TransitionGui.play(player, GuiBackground.Glyph.BACK_RIGHT_FRAMES.reversed()) { MenuBackGui(it) }
        }
        MainMenuLayout.PREV_SLOTS.forEach { setSlot(it, toBack) }
    }

    override fun onClick(index: Int, type: ClickType, action: class_1713, element: GuiElementInterface?): Boolean {
        // The click sound plays only for slots holding an element, so clicks on uncovered slots
        // stay silent. The super call then runs the element's callback.
        if (element != null) GuiSounds.playClick(player)
        return super.onClick(index, type, action, element)
    }
}
