/*
 * Shows the first frame when built, then, once opened, advances the title one frame per tick by
 * chaining one-tick scheduler callbacks. After the last frame it builds the destination, closes
 * itself silently and opens the result; meanwhile the player cannot close it.
 */
package dex.cosmetics.gui

import dex.cosmetics.util.ServerScheduler

import eu.pb4.sgui.api.ClickType
import eu.pb4.sgui.api.elements.GuiElementInterface
import eu.pb4.sgui.api.gui.SimpleGui

import net.minecraft.class_1713
import net.minecraft.class_3222
import net.minecraft.class_3917

/**
 * Plays glyph frames on a GUI's title, one per tick, then opens whatever
 * [destination] builds.
 *
 * Clicks are swallowed while animating; the animated title is its only content.
 */
class TransitionGui(
    player: class_3222,
    private val frames: List<String>,
    private val destination: (class_3222) -> SimpleGui,
) : SimpleGui(class_3917.field_17327, player, false) {

    private var frameIndex = 0
    private var finished = false

    init {
        title = GuiBackground.menuImage(frames[0])
    }

    override fun onOpen() {
        super.onOpen()
        scheduleNextFrame()
    }

    override fun canPlayerClose(): Boolean = false

    override fun onClick(index: Int, type: ClickType, action: class_1713, element: GuiElementInterface?): Boolean = true

    private fun scheduleNextFrame() {
        if (finished) return
        ServerScheduler.schedule(1) {
            // A screen closed by other means ends the chain without opening the destination.
            if (finished || !isOpen) return@schedule
            // With the eight frames the menu passes in, frame 0 shows at construction, ticks one
            // to seven show frames 1 to 7, and the eighth tick reaches index 8 and opens the
            // destination.
            frameIndex++
            if (frameIndex < frames.size) {
                title = GuiBackground.menuImage(frames[frameIndex])
                scheduleNextFrame()
            } else {
                finished = true
                val next = destination(player)
                close(true)
                next.open()
            }
        }
    }

    companion object {
        fun play(player: class_3222, frames: List<String>, destination: (class_3222) -> SimpleGui) {
            TransitionGui(player, frames, destination).open()
        }
    }
}
