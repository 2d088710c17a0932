/*
 * Holds an effect cosmetic as immutable data: the shared cosmetic fields plus one Effect value.
 * Because Effect and Particle are sealed, a `when` over them must cover each case: a Style or
 * Command particle, a Glow, or a Snowstorm.
 */
package dex.cosmetics.cosmetic.types

import dex.cosmetics.cosmetic.Cosmetic
import dex.cosmetics.cosmetic.CosmeticType
import net.minecraft.class_124
import net.minecraft.class_2394
import net.minecraft.class_243
import net.minecraft.class_2960
import org.joml.Vector3f

data class EffectCosmetic(
   override val id: String,
   override val displayName: String,
   override val description: List<String>,
   override val modelId: class_2960,
   override val textureId: class_2960,
   override val modelParent: class_2960,
   val effect: Effect
) : Cosmetic() {
   /**
    * Fixed, so every EffectCosmetic reports EFFECT whatever effect it holds.
    */
   override val type = CosmeticType.EFFECT

   sealed class Effect {
      /**
       * Both particle kinds declare intervalTicks here, so code can read the interval without
       * knowing which kind it has.
       */
      sealed class Particle : Effect() {
         abstract val intervalTicks: Int

         data class Style(
            override val intervalTicks: Int,
            val style: StyleType,
            val particle: class_2394,
            val count: Int,
            val radius: Float,
            val offset: Vector3f
         ) : Particle()

         data class Command(
            override val intervalTicks: Int,
            val commands: List<String>
         ) : Particle()
      }

      data class Glow(
         val colorRgb: Int,
         val outlineFormatting: class_124
      ) : Effect()

      /**
       * Snowstorm is not a Particle, so its intervalTicks cannot be read through Particle.
       */
      data class Snowstorm(
         val particleId: class_2960,
         val intervalTicks: Int,
         val broadcastRadius: Double,
         val offset: class_243
      ) : Effect()
   }

   enum class StyleType {
      POINT,
      TRAIL,
      HALO,
      ORBIT,
      SQUARE;
   }
}
