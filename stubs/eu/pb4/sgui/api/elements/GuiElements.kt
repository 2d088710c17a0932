// Stand-in for sgui's GUI elements: an item stack shown in a slot, its lore and a click callback, plus the builder.
package eu.pb4.sgui.api.elements

import eu.pb4.sgui.api.ClickType
import eu.pb4.sgui.api.gui.SimpleGui
import net.minecraft.class_1713
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_2561
import net.minecraft.class_9334

interface GuiElementInterface {
    val itemStack: class_1799
    /** Null when the element does nothing on click. */
    val guiCallback: ClickCallback?
    val lore: List<class_2561>

    fun interface ClickCallback {
        fun click(index: Int, type: ClickType, action: class_1713, gui: SimpleGui)
    }
}

class GuiElement(
    override val itemStack: class_1799,
    override val guiCallback: GuiElementInterface.ClickCallback?,
    override val lore: List<class_2561> = emptyList(),
) : GuiElementInterface

class GuiElementBuilder(item: class_1792) {
    private var stack = class_1799(item)
    private val lore = ArrayList<class_2561>()
    private var callback: GuiElementInterface.ClickCallback? = null

    /** Sets minecraft:custom_name on the stack the element will show. */
    fun setName(name: class_2561): GuiElementBuilder {
        stack.method_57379(class_9334.field_49631, name)
        return this
    }

    fun addLoreLine(line: class_2561): GuiElementBuilder {
        lore.add(line)
        return this
    }

    fun setCallback(callback: GuiElementInterface.ClickCallback): GuiElementBuilder {
        this.callback = callback
        return this
    }

    /**
     * Lore is kept beside the stack here and never reaches it; sgui's builder writes it onto the
     * stack's lore.
     */
    fun build(): GuiElement = GuiElement(stack.copy(), callback, lore.toList())

    companion object {
        @JvmStatic
        fun from(stack: class_1799): GuiElementBuilder =
            GuiElementBuilder(stack.method_7909()).also { it.stack = stack.copy() }
    }
}
