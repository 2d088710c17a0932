/*
 * Stores, reads and clears one skin-id string inside an item stack's custom data component,
 * alongside any other keys already in that compound. apply and remove build the component again
 * from the changed compound and set it back on the stack.
 */
package dex.cosmetics.polymer

import net.minecraft.class_1799
import net.minecraft.class_2487
import net.minecraft.class_9279
import net.minecraft.class_9334

/**
 * Stores the id of the currently applied skin on an item stack,
 * inside the stack's custom data component.
 */
object AppliedSkinComponent {

    private const val NBT_KEY = "dex_cosmetics_applied_skin"

    fun apply(stack: class_1799, cosmeticId: String) {
        val existing = stack.method_57824(class_9334.field_49628)
        // A stack with no custom data starts from an empty compound, so the skin id becomes its
        // only entry.
        val nbt: class_2487 = existing?.method_57461() ?: class_2487()
        nbt.method_10582(NBT_KEY, cosmeticId)
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt))
    }

    fun read(stack: class_1799): String? {
        val custom = stack.method_57824(class_9334.field_49628) ?: return null
        val nbt = custom.method_57461()
        return if (nbt.method_10545(NBT_KEY)) nbt.method_10558(NBT_KEY) else null
    }

    fun remove(stack: class_1799) {
        val existing = stack.method_57824(class_9334.field_49628) ?: return
        val nbt = existing.method_57461()
        nbt.method_10551(NBT_KEY)
        // If the skin id was the only key, the whole component is removed instead of leaving an
        // empty one.
        if (nbt.method_33133()) {
            stack.method_57381(class_9334.field_49628)
        } else {
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt))
        }
    }
}
