// Stand-in for Minecraft 1.21.1 vectors, sounds, status effects and attributes (Vec3d, SoundEvent(s), SoundCategory,
// StatusEffect(s), StatusEffectInstance, EntityAttribute(s), EntityAttributeInstance): only what Dex Cosmetics calls.
package net.minecraft

/** Vec3d. */
class class_243(@JvmField val field_1352: Double, @JvmField val field_1351: Double, @JvmField val field_1350: Double)

/** SoundEvent. */
class class_3414(val id: class_2960) {
    override fun toString() = id.toString()
}

/** SoundEvents. */
class class_3417 {
    companion object {
        @JvmField val field_15015 = class_6880(class_3414(class_2960.mc("ui.button.click")))
    }
}

/** SoundCategory. */
enum class class_3419(val label: String) { field_15248("master") }

/** StatusEffect. */
class class_1291(val id: class_2960) {
    override fun toString() = id.toString()
}

/** StatusEffects. */
class class_1294 {
    companion object {
        @JvmField val field_5912 = class_6880(class_1291(class_2960.mc("glowing")))
    }
}

/** StatusEffectInstance. */
class class_1293(
    val effect: class_6880<class_1291>, val duration: Int, val amplifier: Int,
    val ambient: Boolean, val showParticles: Boolean, val showIcon: Boolean,
)

/** EntityAttribute. */
class class_1320(val id: class_2960, val default: Double)

/** EntityAttributes. */
class class_5134 {
    companion object {
        @JvmField val field_47760 = class_6880(class_1320(class_2960.mc("generic.scale"), 1.0))
    }
}

/** EntityAttributeInstance: starts at the attribute's default. */
class class_1324(val attribute: class_6880<class_1320>) {
    var value: Double = attribute.comp_349().default
        private set

    fun method_6192(value: Double) {
        this.value = value
    }
}
