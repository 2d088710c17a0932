/*
 * Item-skins page of the main menu. Unlike the other pages, its large zone opens
 * ItemSkinBrowserGui, which takes no cosmetic type. The next zone goes to the effects page, and
 * the previous zone wraps around to the hats page. That wrap-around closes the four-page cycle.
 */
package dex.cosmetics.gui

import eu.pb4.sgui.api.ClickType
import eu.pb4.sgui.api.elements.GuiElementInterface
import eu.pb4.sgui.api.gui.SimpleGui
import net.minecraft.class_1713
import net.minecraft.class_3222
import net.minecraft.class_3917

/** Main menu: visual skins for items. */
class MenuItemsGui(player: class_3222) : SimpleGui(class_3917.field_17327, player, false) {

    init {
        title = GuiBackground.menuImage(GuiBackground.Glyph.MENU_ITEMS)
        populate()
    }

    private fun populate() {
        // The same element fills all browser slots. Refresh runs before open so the browser is
        // ready when displayed.
        val openItemSkins = GuiIcons.invisibleClickable {
            val gui = ItemSkinBrowserGui(player)
            close(true)
            gui.refresh()
            gui.open()
        }
        MainMenuLayout.BROWSER_SLOTS.forEach { setSlot(it, openItemSkins) }

        val toEffects = GuiIcons.invisibleClickable {
            this.close(true)
            TransitionGui.play(player, GuiBackground.Glyph.ITEMS_RIGHT_FRAMES) { MenuEffectsGui(it) }
        }
        MainMenuLayout.NEXT_SLOTS.forEach { setSlot(it, toEffects) }

        val toHats = GuiIcons.invisibleClickable {
            this.close(true)
            // Hats-to-items plays HATS_RIGHT_FRAMES, so this return plays them reversed.
            TransitionGui.play(player, GuiBackground.Glyph.HATS_RIGHT_FRAMES.reversed()) { CosmeticsRootGui(it) }
        }
        MainMenuLayout.PREV_SLOTS.forEach { setSlot(it, toHats) }
    }

    override fun onClick(index: Int, type: ClickType, action: class_1713, element: GuiElementInterface?): Boolean {
        // The sound only plays when an element sits at the clicked slot.
        if (element != null) GuiSounds.playClick(player)
        return super.onClick(index, type, action, element)
    }
}
