/*
 * Turns an equipped effect cosmetic into world output, choosing a handler by the effect's subtype.
 * Each handler that reads intervalTicks returns early unless world.method_8510() is a multiple of
 * it. An interval of 5 fires at times 0, 5, 10 and so on, while an interval of 0 makes the modulo
 * throw ArithmeticException. Style particles take their positions from the player's coordinates
 * plus offset and radius, command particles run the configured command strings, and snowstorm
 * effects forward an offset position to SnowstormDispatcher.
 */
package dex.cosmetics.render

import dex.cosmetics.DexCosmetics
import dex.cosmetics.cosmetic.types.EffectCosmetic
import net.minecraft.class_1293
import net.minecraft.class_1294
import net.minecraft.class_243
import net.minecraft.class_3218
import net.minecraft.class_3222
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Per-tick application of an equipped [EffectCosmetic] to a player: styled
 * particles, command-driven particles, glowing and snowstorm particles.
 *
 * Snowstorm particles are handed to [SnowstormDispatcher].
 */
object EffectApplier {
    fun tick(player: class_3222, cosmetic: EffectCosmetic) {
        when (val e = cosmetic.effect) {
            is EffectCosmetic.Effect.Particle.Style -> tickStyleParticle(player, e)
            is EffectCosmetic.Effect.Particle.Command -> tickCommandParticle(player, e)
            is EffectCosmetic.Effect.Glow -> tickGlow(player)
            is EffectCosmetic.Effect.Snowstorm -> tickSnowstorm(player, e)
        }
    }

    private fun tickStyleParticle(player: class_3222, eff: EffectCosmetic.Effect.Particle.Style) {
        // If the player's world is not a class_3218, nothing is emitted.
        val world = player.method_37908() as? class_3218 ?: return
        if (world.method_8510() % eff.intervalTicks != 0L) return
        val ox = player.method_23317() + eff.offset.x
        val oy = player.method_23318() + eff.offset.y
        val oz = player.method_23321() + eff.offset.z
        val r = eff.radius
        when (eff.style) {
            EffectCosmetic.StyleType.POINT -> {
                // POINT emits count particles at a single spot with zero spread.
                world.method_14199(eff.particle, ox, oy, oz, eff.count, 0.0, 0.0, 0.0, 0.0)
            }
            EffectCosmetic.StyleType.TRAIL -> {
                // small random spread around the point
                world.method_14199(eff.particle, ox, oy, oz, eff.count, 0.05, 0.05, 0.05, 0.0)
            }
            EffectCosmetic.StyleType.HALO -> {
                // HALO places at least 4 single particles evenly on a circle of radius r at height
                // oy. For example, a count of 8 puts one every 45 degrees, starting at (ox + r,
                // oz).
                val n = eff.count.coerceAtLeast(4)
                for (i in 0 until n) {
                    val angle = (2.0 * PI * i / n).toFloat()
                    val x = ox + r * cos(angle)
                    val z = oz + r * sin(angle)
                    world.method_14199(eff.particle, x, oy, z, 1, 0.0, 0.0, 0.0, 0.0)
                }
            }
            EffectCosmetic.StyleType.ORBIT -> {
                // Animate around the radius over time so particles visibly move.
                val phase = (world.method_8510() % 80).toDouble() / 80.0 * Math.PI * 2
                val x = ox + r * cos(phase)
                val z = oz + r * sin(phase)
                world.method_14199(eff.particle, x, oy, z, eff.count, 0.0, 0.0, 0.0, 0.0)
            }
            EffectCosmetic.StyleType.SQUARE -> {
                // Four-edge walk around the radius perimeter. Particles distributed evenly.
                val perSide = (eff.count / 4).coerceAtLeast(2)
                val span = (perSide - 1).coerceAtLeast(1)
                for (i in 0 until perSide) {
                    val t = 2.0 * i / span - 1.0
                    val a = ox + r * t
                    val az = oz + r * t
                    world.method_14199(eff.particle, a, oy, oz - r, 1, 0.0, 0.0, 0.0, 0.0)
                    world.method_14199(eff.particle, a, oy, oz + r, 1, 0.0, 0.0, 0.0, 0.0)
                    world.method_14199(eff.particle, ox + r, oy, az, 1, 0.0, 0.0, 0.0, 0.0)
                    world.method_14199(eff.particle, ox - r, oy, az, 1, 0.0, 0.0, 0.0, 0.0)
                }
            }
        }
    }

    private fun tickCommandParticle(player: class_3222, eff: EffectCosmetic.Effect.Particle.Command) {
        val world = player.method_37908() as? class_3218 ?: return
        if (world.method_8510() % eff.intervalTicks != 0L) return
        // The source is built once per firing and shared by every command in eff.commands.
        val source = player.method_5671().method_9230(4).method_9217()
        val manager = world.method_8503().method_3734()
        for (cmd in eff.commands) {
            // Each command is tried on its own: a failure is logged with the player's name, the
            // command and the message, and the remaining commands still run.
            try {
                manager.method_44252(source, cmd)
            } catch (t: Throwable) {
                DexCosmetics.LOGGER.warn("Particle command failed for cosmetic on player {}: '{}' — {}",
                    player.method_5477().string, cmd, t.message)
            }
        }
    }

    private fun tickGlow(player: class_3222) {
        // Refresh the glowing effect every second so it doesn't expire while the
        // cosmetic is equipped.
        if (player.method_37908().method_8510() % 20L != 0L) return
        player.method_6092(class_1293(class_1294.field_5912, 60, 0, true, false, false))
    }

    private fun tickSnowstorm(player: class_3222, eff: EffectCosmetic.Effect.Snowstorm) {
        val world = player.method_37908() as? class_3218 ?: return
        if (world.method_8510() % eff.intervalTicks != 0L) return
        // Here offset is a class_243, read through field_1352, field_1351 and field_1350, and the
        // resulting point goes to dispatch together with broadcastRadius.
        val footPos = class_243(
            player.method_23317() + eff.offset.field_1352,
            player.method_23318() + eff.offset.field_1351,
            player.method_23321() + eff.offset.field_1350,
        )
        SnowstormDispatcher.dispatch(world, eff.particleId, footPos, eff.broadcastRadius)
    }
}
