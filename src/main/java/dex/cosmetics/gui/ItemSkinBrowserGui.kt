/*
 * Handles clicks in the item-skin browser: an owned skin is stamped by id onto the held stack when
 * that stack passes the skin's match check, and the browser then redraws.
 */
package dex.cosmetics.gui

import dex.cosmetics.cosmetic.Cosmetic
import dex.cosmetics.cosmetic.CosmeticType
import dex.cosmetics.cosmetic.types.ItemSkinCosmetic
import dex.cosmetics.polymer.AppliedSkinComponent
import dex.cosmetics.util.Texts

import net.minecraft.class_3222

class ItemSkinBrowserGui(player: class_3222) : CosmeticBrowserGui(player, CosmeticType.ITEM_SKIN) {

    override fun handleClick(cosmetic: Cosmetic, owned: Boolean, equipped: Boolean) {
        if (cosmetic !is ItemSkinCosmetic) return
        if (!owned) {
            player.method_7353(Texts.mm("<red>You don't own this skin.</red>"), false)
            return
        }
        val held = player.method_6047()
        // Empty hands fail before matches is consulted, so nothing is ever applied to an empty
        // stack.
        if (held.method_7960() || !cosmetic.matches(held)) {
            player.method_7353(Texts.mm("<red>Hold a compatible item to apply this skin.</red>"), false)
            return
        }
        AppliedSkinComponent.apply(held, cosmetic.id)
        player.method_7353(Texts.mm("<green>Applied skin: </green>${cosmetic.displayName}"), false)
        refresh()
    }
}
