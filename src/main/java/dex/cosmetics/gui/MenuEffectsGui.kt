/*
 * In-game effects page of the main menu. Its large zone opens a browser of the EFFECT type. The
 * next zone goes on to the back page, and the previous zone returns to the items page. Each move
 * closes this screen first and then hands the destination's construction to TransitionGui.
 */
package dex.cosmetics.gui

import dex.cosmetics.cosmetic.CosmeticType
import eu.pb4.sgui.api.ClickType
import eu.pb4.sgui.api.elements.GuiElementInterface
import eu.pb4.sgui.api.gui.SimpleGui
import net.minecraft.class_1713
import net.minecraft.class_3222
import net.minecraft.class_3917

/** Main menu: in-game effects. */
class MenuEffectsGui(player: class_3222) : SimpleGui(class_3917.field_17327, player, false) {

    init {
        title = GuiBackground.menuImage(GuiBackground.Glyph.MENU_EFFECTS)
        populate()
    }

    private fun populate() {
        // The browser is constructed before this screen closes, then refreshed and opened.
        val openEffects = GuiIcons.invisibleClickable {
            val gui = CosmeticBrowserGui(player, CosmeticType.EFFECT)
            close(true)
            gui.refresh()
            gui.open()
        }
        MainMenuLayout.BROWSER_SLOTS.forEach { setSlot(it, openEffects) }

        val toBack = GuiIcons.invisibleClickable {
            this.close(true)
            TransitionGui.play(player, GuiBackground.Glyph.EFFECTS_RIGHT_FRAMES) { MenuBackGui(it) }
        }
        MainMenuLayout.NEXT_SLOTS.forEach { setSlot(it, toBack) }

        val toItems = GuiIcons.invisibleClickable {
            this.close(true)
            // Items-to-effects plays ITEMS_RIGHT_FRAMES, so going back here replays those frames
            // in reverse.
            TransitionGui.play(player, GuiBackground.Glyph.ITEMS_RIGHT_FRAMES.reversed()) { MenuItemsGui(it) }
        }
        MainMenuLayout.PREV_SLOTS.forEach { setSlot(it, toItems) }
    }

    override fun onClick(index: Int, type: ClickType, action: class_1713, element: GuiElementInterface?): Boolean {
        // Only slots with an element give a sound. The super call keeps the library's own click
        // handling.
        if (element != null) GuiSounds.playClick(player)
        return super.onClick(index, type, action, element)
    }
}
