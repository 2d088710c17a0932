/*
 * Runs after each click packet is handled: while the player's open handler is a class_1723, it
 * refreshes their cosmetic and, for a helmet-slot click leaving an empty cursor, also clears their
 * cursor.
 */
package dex.cosmetics.mixin;

import dex.cosmetics.render.HatEquipmentBroadcaster;

import net.minecraft.class_1723;
import net.minecraft.class_2813;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public class ServerPlayNetworkHandlerMixin {

    /**
     * A click on slot 5 does both steps; any other slot only refreshes.
     */
    private static final int HELMET_SLOT = 5;

    @Shadow
    public class_3222 field_14140;

    @Inject(method = "method_12076", at = @At("TAIL"))
    private void dexCosmetics$refreshCosmeticAfterClick(class_2813 packet, CallbackInfo ci) {
        // Any other open handler skips both broadcaster calls.
        if (!(field_14140.field_7512 instanceof class_1723)) return;

        HatEquipmentBroadcaster.refreshFor(field_14140);

        // Helmet slot clicked and nothing left on the cursor
        if (packet.method_12192() == HELMET_SLOT && field_14140.field_7512.method_34255().method_7960()) {
            HatEquipmentBroadcaster.clearCursorFor(field_14140);
        }
    }
}
