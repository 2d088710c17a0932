// Stand-in for Minecraft 1.21.1 server parts (WorldSavePath, PlayerManager, ServerScoreboard, Team): only what
// Dex Cosmetics calls, plus the connect/respawn/move calls the example host makes.
package net.minecraft

import com.mojang.authlib.GameProfile
import net.minecraft.server.MinecraftServer
import java.util.UUID

/** WorldSavePath. */
enum class class_5218 { field_24188 }

/** PlayerManager: the online players, in joining order. */
class class_3324(private val server: MinecraftServer) {
    private val players = mutableListOf<class_3222>()
    /** The profiles of everyone who has joined, by lower-case name: the server's profile cache. */
    val knownProfiles = HashMap<String, GameProfile>()

    fun method_14571(): List<class_3222> = players.toList()
    fun method_14602(uuid: UUID): class_3222? = players.firstOrNull { it.method_5667() == uuid }

    /** A new offline-mode player at the overworld spawn (op = permission level 4). */
    fun connect(name: String, op: Boolean): class_3222 {
        require(byName(name) == null) { "$name is already online" }
        val profile = GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(Charsets.UTF_8)), name)
        val player = class_3222(server, server.overworld, profile)
        player.permissionLevel = if (op) 4 else 0
        placeAtSpawn(player, server.overworld)
        players += player
        knownProfiles[name.lowercase()] = profile
        return player
    }

    fun byName(name: String): class_3222? = players.firstOrNull { it.profile.name.equals(name, ignoreCase = true) }

    fun remove(player: class_3222) {
        players.remove(player)
        (player.world as? class_3218)?.entities?.remove(player)
    }

    /** A new player entity for the same profile, network handler and level; the old entity leaves the world. */
    fun respawn(player: class_3222): class_3222 {
        val fresh = class_3222(server, server.overworld, player.profile)
        fresh.permissionLevel = player.permissionLevel
        fresh.nextSyncId = player.nextSyncId
        fresh.field_13987 = player.field_13987
        fresh.field_13987.field_14140 = fresh
        (player.world as? class_3218)?.entities?.remove(player)
        placeAtSpawn(fresh, server.overworld)
        val index = players.indexOf(player)
        if (index >= 0) players[index] = fresh else players += fresh
        return fresh
    }

    fun moveTo(player: class_3222, world: class_3218) {
        (player.world as? class_3218)?.entities?.remove(player)
        player.world = world
        world.entities += player
    }

    private fun placeAtSpawn(player: class_3222, world: class_3218) {
        player.x = 0.5; player.y = 64.0; player.z = 0.5
        player.world = world
        world.entities += player
    }
}

/** Team. */
class class_268(private val name: String) {
    private var color: class_124 = class_124.RESET
    val members: MutableSet<String> = linkedSetOf()

    fun method_1197(): String = name
    fun method_1202(): class_124 = color
    fun method_1141(color: class_124) { this.color = color }
}

/** ServerScoreboard: teams, and which team each score holder (player name) is on. */
class class_2995(private val server: MinecraftServer) {
    private val teams = LinkedHashMap<String, class_268>()
    private val teamOf = HashMap<String, class_268>()

    fun method_1153(name: String): class_268? = teams[name]

    fun method_1171(name: String): class_268 {
        require(name !in teams) { "A team with the name '$name' already exists!" }
        return class_268(name).also { teams[name] = it }
    }

    fun method_1164(holder: String): class_268? = teamOf[holder]

    /** Puts [holder] on [team], leaving its previous team first; false when it already was on it. */
    fun method_1172(holder: String, team: class_268): Boolean {
        val current = teamOf[holder]
        if (current === team) return false
        if (current != null) method_1157(holder, current)
        teamOf[holder] = team
        team.members += holder
        server.print("team $holder + ${team.method_1197()}")
        return true
    }

    fun method_1157(holder: String, team: class_268) {
        check(teamOf[holder] === team) { "Player is either on another team or not on any team. Cannot remove from team '${team.method_1197()}'." }
        teamOf.remove(holder)
        team.members -= holder
        server.print("team $holder - ${team.method_1197()}")
    }
}
