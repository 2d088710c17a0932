// Stand-in for Fabric API's player respawn and world-change events: each calls every registered listener in order.
package net.fabricmc.fabric.api.entity.event.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_3218
import net.minecraft.class_3222

/**
 * Only AFTER_RESPAWN is here; Fabric API's ServerPlayerEvents also has other events, such as
 * COPY_FROM.
 */
object ServerPlayerEvents {
    fun interface AfterRespawn { fun afterRespawn(oldPlayer: class_3222, newPlayer: class_3222, alive: Boolean) }

    @JvmField
    val AFTER_RESPAWN: Event<AfterRespawn> =
        Event.create { ls -> AfterRespawn { o, n, a -> ls.forEach { it.afterRespawn(o, n, a) } } }
}

object ServerEntityWorldChangeEvents {
    fun interface AfterPlayerChange { fun afterChangeWorld(player: class_3222, origin: class_3218, destination: class_3218) }

    @JvmField
    val AFTER_PLAYER_CHANGE_WORLD: Event<AfterPlayerChange> =
        Event.create { ls -> AfterPlayerChange { p, o, d -> ls.forEach { it.afterChangeWorld(p, o, d) } } }
}
