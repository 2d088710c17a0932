/*
 * Back-items page, built the same way as the other main-menu pages. The large zone opens a
 * backpack browser. The next zone returns to the hats page, and the previous zone goes to the
 * effects page. Following next links runs hats, items, effects, back and then hats again.
 */
package dex.cosmetics.gui

import dex.cosmetics.cosmetic.CosmeticType
import eu.pb4.sgui.api.ClickType
import eu.pb4.sgui.api.elements.GuiElementInterface
import eu.pb4.sgui.api.gui.SimpleGui
import net.minecraft.class_1713
import net.minecraft.class_3222
import net.minecraft.class_3917

/** Main menu: back items and backpacks. */
class MenuBackGui(player: class_3222) : SimpleGui(class_3917.field_17327, player, false) {

    init {
        title = GuiBackground.menuImage(GuiBackground.Glyph.MENU_BACK)
        populate()
    }

    private fun populate() {
        val openBack = GuiIcons.invisibleClickable {
            val gui = CosmeticBrowserGui(player, CosmeticType.BACKPACK)
            close(true)
            gui.refresh()
            gui.open()
        }
        MainMenuLayout.BROWSER_SLOTS.forEach { setSlot(it, openBack) }

        val toHats = GuiIcons.invisibleClickable {
            this.close(true)
            // A forward move plays this page's own right frames, here BACK_RIGHT_FRAMES. The
            // destination page is passed as a factory, so TransitionGui builds it rather than this
            // class.
            TransitionGui.play(player, GuiBackground.Glyph.BACK_RIGHT_FRAMES) { CosmeticsRootGui(it) }
        }
        MainMenuLayout.NEXT_SLOTS.forEach { setSlot(it, toHats) }

        val toEffects = GuiIcons.invisibleClickable {
            this.close(true)
            // A backward move plays the destination's forward frames reversed. Effects-to-back
            // plays EFFECTS_RIGHT_FRAMES, so back-to-effects shows that animation backwards.
            TransitionGui.play(player, GuiBackground.Glyph.EFFECTS_RIGHT_FRAMES.reversed()) { MenuEffectsGui(it) }
        }
        MainMenuLayout.PREV_SLOTS.forEach { setSlot(it, toEffects) }
    }

    override fun onClick(index: Int, type: ClickType, action: class_1713, element: GuiElementInterface?): Boolean {
        if (element != null) GuiSounds.playClick(player)
        return super.onClick(index, type, action, element)
    }
}
