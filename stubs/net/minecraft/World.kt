// Stand-in for Minecraft 1.21.1 worlds (World, ServerWorld, ServerChunkManager): only what Dex Cosmetics calls,
// plus the entity list and clock the example host drives.
package net.minecraft

import net.minecraft.server.MinecraftServer

/** World. */
abstract class class_1937(private val server: MinecraftServer, private val key: class_5321<class_1937>) {
    var time: Long = 0

    fun method_8510(): Long = time
    fun method_27983(): class_5321<class_1937> = key
    fun method_8503(): MinecraftServer = server
}

/** ServerWorld: holds its entities (players among them). */
class class_3218(server: MinecraftServer, key: class_5321<class_1937>) : class_1937(server, key) {
    val entities: MutableList<class_1297> = mutableListOf()
    val players: List<class_3222> get() = entities.filterIsInstance<class_3222>()
    private val chunkManager = class_3215(this)

    fun tick() {
        time++
    }

    fun method_14178(): class_3215 = chunkManager

    /** Prints the particles; gives how many players were there to see them. */
    fun method_14199(
        particle: class_2394, x: Double, y: Double, z: Double, count: Int,
        dx: Double, dy: Double, dz: Double, speed: Double,
    ): Int {
        method_8503().print("particle ${method_27983()}: $particle x$count at (${f2(x)}, ${f2(y)}, ${f2(z)}) " +
            "delta (${f2(dx)}, ${f2(dy)}, ${f2(dz)}) speed ${f2(speed)}")
        return players.size
    }

    fun method_8649(entity: class_1297): Boolean {
        if (entity.removed || entity in entities) return false
        (entity.world as? class_3218)?.entities?.remove(entity)
        entity.world = this
        entities += entity
        val details = entity.spawnDetails().let { if (it.isEmpty()) "" else " $it" }
        method_8503().print("spawn #${entity.method_5628()} ${entity.kind} at (${f2(entity.x)}, ${f2(entity.y)}, ${f2(entity.z)}) " +
            "in ${method_27983()}$details")
        return true
    }
}

/** ServerChunkManager. */
class class_3215(private val world: class_3218) {
    /** Sends [packet] to every player of the world but [entity] itself. */
    fun method_18754(entity: class_1297, packet: class_2596) {
        for (player in world.players) if (player !== entity) player.field_13987.method_14364(packet)
    }
}
