// Stand-in for sgui's SimpleGui: a chest screen with a title and element slots, opened by replacing the player's screen handler.
package eu.pb4.sgui.api.gui

import eu.pb4.sgui.api.ClickType
import eu.pb4.sgui.api.elements.GuiElementBuilder
import eu.pb4.sgui.api.elements.GuiElementInterface
import net.minecraft.class_1703
import net.minecraft.class_1713
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3917
import net.minecraft.class_9334

open class SimpleGui(type: class_3917, val player: class_3222, manipulatePlayerSlots: Boolean) {
    val size: Int = type.size
    private val slots = arrayOfNulls<GuiElementInterface>(size)
    private var handler: Handler? = null
    private var lastShown: List<String>? = null

    var title: class_2561? = null

    val isOpen: Boolean get() = handler.let { it != null && player.field_7512 === it }

    fun setSlot(index: Int, element: GuiElementInterface) {
        slots[index] = element
    }

    fun setSlot(index: Int, builder: GuiElementBuilder) = setSlot(index, builder.build())

    fun clearSlot(index: Int) {
        slots[index] = null
    }

    /** Stub-own: the element in a slot, null when empty or outside the screen. */
    fun getSlot(index: Int): GuiElementInterface? = slots.getOrNull(index)

    /** Shows this screen: the player's current handler becomes this GUI's own handler with a fresh sync id. */
    fun open(): Boolean {
        val h = Handler(player.nextSyncId++)
        handler = h
        player.field_7512 = h
        onOpen()
        show("screen open")
        return true
    }

    /** Gives the player back their inventory handler (when this GUI is still the one shown). */
    fun close(screenHandlerIsClosed: Boolean = false) {
        if (isOpen) player.field_7512 = player.field_7498
        handler = null
    }

    /** Stub-own: the player presses Escape; refused when [canPlayerClose] says no. */
    fun playerClose(): Boolean {
        if (!isOpen || !canPlayerClose()) return false
        close(true)
        return true
    }

    open fun onOpen() {}

    open fun canPlayerClose(): Boolean = true

    open fun onClick(index: Int, type: ClickType, action: class_1713, element: GuiElementInterface?): Boolean = false

    /** The one formatter for open and refresh: `<kind> -> Alice: <title>`, then one line per filled slot. */
    private fun show(kind: String) {
        lastShown = state()
        player.field_13995.print("$kind -> ${player.method_5820()}: ${titleString(title)}")
        slotLines().forEach { player.field_13995.print(it) }
    }

    private fun slotLines(): List<String> = slots.withIndex().mapNotNull { (i, el) ->
        if (el == null) return@mapNotNull null
        val name = el.itemStack.method_57824(class_9334.field_49631)?.string ?: el.itemStack.method_7909().toString()
        (listOf("  slot $i: $name") + el.lore.map { it.string }).joinToString(" | ")
    }

    /** What the client would see: title, slot lines and the full stacks (so a changed component counts too). */
    private fun state(): List<String> =
        listOf(titleString(title)) + slotLines() + slots.map { it?.itemStack?.toString().orEmpty() }

    private fun titleString(text: class_2561?): String {
        val parts = mutableListOf<String>()
        fun walk(t: class_2561) {
            val font = t.style.font
            parts += if (font == null) t.content
            else "[$font]" + t.content.codePoints().toArray().joinToString("") { " U+%04X".format(it) }
            t.siblings.forEach(::walk)
        }
        text?.let(::walk)
        return parts.filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** The screen handler this GUI puts on the player while open. */
    inner class Handler(syncId: Int) : class_1703(syncId) {
        val gui: SimpleGui get() = this@SimpleGui

        override fun onSlotClick(slot: Int) {
            val el = getSlot(slot)
            if (!onClick(slot, ClickType.MOUSE_LEFT, class_1713.PICKUP, el)) {
                el?.guiCallback?.click(slot, ClickType.MOUSE_LEFT, class_1713.PICKUP, this@SimpleGui)
            }
        }

        override fun sendContentUpdates() {
            if (handler === this && state() != lastShown) show("screen refresh")
        }
    }
}
