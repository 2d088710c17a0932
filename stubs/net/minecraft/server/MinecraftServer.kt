// Stand-in for Minecraft 1.21.1's MinecraftServer: only what Dex Cosmetics calls, plus the worlds, console and
// output line the example host uses. Every effect a stand-in is asked for comes out as one line through print().
package net.minecraft.server

import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_2995
import net.minecraft.class_3218
import net.minecraft.class_3324
import net.minecraft.class_5218
import net.minecraft.class_5321
import java.nio.file.Path

class MinecraftServer(val runDir: Path) {
    var output: (String) -> Unit = ::println
    private val worldsById = LinkedHashMap<class_2960, class_3218>()
    val worlds: Collection<class_3218> get() = worldsById.values
    val overworld: class_3218 = getWorld(class_2960.method_60655("minecraft", "overworld"))
    val console = class_2168(this, "Server", null, 4, false, overworld, class_243(0.0, 0.0, 0.0))
    private val playerManager = class_3324(this)
    private val scoreboard = class_2995(this)
    private val commandManager = class_2170(this)

    fun print(line: String) = output(line)

    /** The world with [id], made the first time it is asked for. */
    fun getWorld(id: class_2960): class_3218 =
        worldsById.getOrPut(id) { class_3218(this, class_5321(class_2960.method_60655("minecraft", "dimension"), id)) }

    fun tickWorlds() = worlds.forEach { it.tick() }

    fun method_3760(): class_3324 = playerManager
    fun method_3845(): class_2995 = scoreboard
    fun method_3734(): class_2170 = commandManager

    fun method_27050(path: class_5218): Path = when (path) {
        class_5218.field_24188 -> runDir.resolve("world")
    }
}
