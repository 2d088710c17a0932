// Stand-in for polymer-autohost's providers: the pack file in the game dir, and the one that serves nothing.
package eu.pb4.polymer.autohost.impl.providers

import eu.pb4.polymer.autohost.api.ResourcePackDataProvider
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import java.nio.file.Files
import java.security.MessageDigest

/** Serves `<gameDir>/polymer/resource_pack.zip` while it exists, until the server stops. */
class GameDirPackProvider : ResourcePackDataProvider {
    @Volatile private var stopped = false

    private fun file() = FabricLoader.getInstance().gameDir.resolve("polymer/resource_pack.zip")

    override fun isReady(): Boolean = !stopped && Files.isRegularFile(file())

    override fun serverStopped(server: MinecraftServer) {
        stopped = true
    }

    override fun offer(player: class_3222): Boolean {
        if (!isReady()) return false
        val file = file()
        val sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)).joinToString("") { "%02x".format(it) }
        val shown = FabricLoader.getInstance().gameDir.relativize(file).toString().replace('\\', '/')
        player.field_13995.print("resource pack offered -> ${player.profile.name}: $shown sha1=$sha1")
        return true
    }
}

/** Never ready, offers nothing. */
class EmptyProvider private constructor() : ResourcePackDataProvider {
    override fun isReady(): Boolean = false

    override fun serverStopped(server: MinecraftServer) = Unit // it serves nothing, so there is nothing to stop

    override fun offer(player: class_3222): Boolean = false

    companion object {
        @JvmField val INSTANCE = EmptyProvider()
    }
}
