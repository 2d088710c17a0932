package dex.cosmetics.mixin;

import dex.cosmetics.DexCosmetics;
import dex.cosmetics.data.PlayerCosmeticData;
import dex.cosmetics.polymer.AppliedSkinComponent;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1542.class)
public abstract class ItemEntityMixin {

    /**
     * Strip an applied skin off an item the player picks up when they don't
     * own that skin. Hooking the player-collision handler at HEAD means the
     * strip happens regardless of whether the item ends up in the inventory.
     */
    @Inject(method = "method_5694", at = @At("HEAD"))
    private void dexCosmetics$stripSkinOnNonOwnerPickup(class_1657 player, CallbackInfo ci) {
        // With sharing allowed, skins are never stripped on pickup.
        if (DexCosmetics.INSTANCE.getConfig().getAllowItemSkinSharing()) return;
        // Only server-side players are checked, so stripping happens on the server copy alone.
        if (!(player instanceof class_3222 serverPlayer)) return;

        class_1799 stack = ((class_1542) (Object) this).method_6983();
        String skinId = AppliedSkinComponent.INSTANCE.read(stack);
        // Items without an applied skin need no ownership check.
        if (skinId == null) return;

        // A player with no cosmetic data counts as not owning the skin, so it is stripped.
        PlayerCosmeticData data = DexCosmetics.INSTANCE.getPlayerData().get(serverPlayer.method_5667());
        if (data != null && data.owns(skinId)) return; // owner — leave it alone

        // The entity's stack is changed in place, so the skin is gone even if pickup fails.
        AppliedSkinComponent.INSTANCE.remove(stack);
    }
}
