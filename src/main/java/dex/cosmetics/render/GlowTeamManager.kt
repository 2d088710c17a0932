package dex.cosmetics.render

import dex.cosmetics.DexCosmetics
import dex.cosmetics.cosmetic.types.EffectCosmetic
import net.minecraft.class_124
import net.minecraft.class_1294
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

/**
 * Manages one scoreboard team per vanilla formatting colour. Players
 * whose cosmetic has an [EffectCosmetic.Effect.Glow] are added to the matching
 * team and the team carries the chosen colour, which is what the client uses
 * to draw the outline.
 *
 * Teams are created from the vanilla formatting enum, so every colour it
 * defines gets its own team.
 */
object GlowTeamManager {
    const val TEAM_PREFIX = "dex_glow_"

    /**
     * Can run repeatedly: a team is only created when missing, and an existing one is reused, so
     * each colour ends with exactly one team.
     */
    fun ensureTeamsExist(server: MinecraftServer) {
        val scoreboard = server.method_3845()
        for (fmt in class_124.values()) {
            if (fmt.method_532() == null) continue // skip non-colour formattings (bold/italic/reset)
            // For example, RED gives dex_glow_red. apply builds the name the same way, so the two
            // must stay in step.
            val teamName = TEAM_PREFIX + fmt.name.lowercase()
            val existing = scoreboard.method_1153(teamName)
            if (existing == null) {
                val team = scoreboard.method_1171(teamName)
                team.method_1141(fmt)
                DexCosmetics.LOGGER.info("Created glow team {} ({})", teamName, fmt.name)
            } else if (existing.method_1202() != fmt) {
                // Team exists but colour drifted (shouldn't happen, but be safe).
                existing.method_1141(fmt)
            }
        }
    }

    /**
     * Reconciles [player]'s team membership with [glow]. Pass null to remove
     * the player from any glow team.
     *
     * Conflict rules: vanilla scoreboard colour is a single per-entity attribute,
     * so glow can't coexist with another team the player is already on. When
     * this happens we step out so the other team's state is left untouched.
     * A player on our own glow team is fair game.
     */
    fun apply(player: class_3222, glow: EffectCosmetic.Effect.Glow?) {
        val scoreboard = player.field_13995.method_3845()
        val holder = player.method_5820()
        val current = scoreboard.method_1164(holder)
        // Only a team whose name starts with TEAM_PREFIX counts as ours. Any other team, or no
        // team, leaves this false.
        val wasOnDexTeam = current?.method_1197()?.startsWith(TEAM_PREFIX) == true

        if (current != null) {
            if (wasOnDexTeam) {
                // Leaving first means a colour change ends with the player on one glow team, and
                // clearing always takes them off.
                scoreboard.method_1157(holder, current)
            } else if (glow != null) {
                // Player is on someone else's team — leave them alone.
                DexCosmetics.LOGGER.debug(
                    "Skipping glow team assignment for {} — already on non-dex team '{}'",
                    player.method_5477().string, current.method_1197(),
                )
                // Returning here changes nothing, so the other team and the player's state stay as
                // they were.
                return
            }
        }

        if (glow == null) {
            // We just left our team — clean up the vanilla glowing effect.
            if (wasOnDexTeam) {
                // The glowing effect is only removed when the player was on one of our teams.
                // Others keep theirs.
                player.method_6016(class_1294.field_5912)
            }
            return
        }
        val teamName = TEAM_PREFIX + glow.outlineFormatting.name.lowercase()
        // If the team was never created, the player ends on no team, because they have already
        // left the old one.
        val team = scoreboard.method_1153(teamName) ?: return
        scoreboard.method_1172(holder, team)
    }

    fun clear(player: class_3222) = apply(player, null)
}
