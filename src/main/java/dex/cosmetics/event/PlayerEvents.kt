package dex.cosmetics.event

import dex.cosmetics.DexCosmetics
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents

object PlayerEvents {
    /**
     * Each call adds another listener to these Fabric events, so this should run once; a second
     * call would run every handler twice.
     */
    fun register() {
        // Player joins: hand them to player data first, then to the ticker
        ServerPlayConnectionEvents.JOIN.register { handler, _, _ ->
            val player = handler.player ?: return@register
            DexCosmetics.playerData.onJoin(player)
            DexCosmetics.ticker.onPlayerJoin(player)
        }

        // Player quits: stop the ticker for them first, then release their data
        ServerPlayConnectionEvents.DISCONNECT.register { handler, _ ->
            val player = handler.player ?: return@register
            DexCosmetics.ticker.onPlayerQuit(player)
            DexCosmetics.playerData.onQuit(player)
        }

        // Respawn: let the ticker rebuild the player's cosmetics.
        ServerPlayerEvents.AFTER_RESPAWN.register { _, newPlayer, _ ->
            DexCosmetics.ticker.onPlayerRespawnOrChangeWorld(newPlayer)
        }

        // Dimension change: same handling as respawn.
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register { player, _, _ ->
            DexCosmetics.ticker.onPlayerRespawnOrChangeWorld(player)
        }
    }
}
