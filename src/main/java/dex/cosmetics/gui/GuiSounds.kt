package dex.cosmetics.gui

import net.minecraft.class_3222
import net.minecraft.class_3417
import net.minecraft.class_3419

/** Shared GUI sound helpers. */
object GuiSounds {
    /**
     * Plays the UI click sound to [player] at volume 0.4 and pitch 1.0.
     */
    fun playClick(player: class_3222) {
        // Volume and pitch are fixed here, so callers cannot change them per screen.
        player.method_17356(class_3417.field_15015.comp_349(), class_3419.field_15248, 0.4f, 1.0f)
    }
}
