// Stand-in for Fabric Loader's FabricLoader: game/config folders and the set of loaded mod ids, set up by the host.
package net.fabricmc.loader.api

import java.nio.file.Path

class FabricLoader private constructor() {
    private var game: Path? = null
    private var mods: Set<String> = emptySet()

    val gameDir: Path get() = game ?: throw IllegalStateException("FabricLoader.setUp(gameDir, mods) has not been called")
    val configDir: Path get() = gameDir.resolve("config")

    fun isModLoaded(id: String): Boolean = id in mods

    /** Stub-own: the host names the run folder and the mods that count as loaded. */
    fun setUp(gameDir: Path, mods: Set<String>) {
        game = gameDir.toAbsolutePath()
        this.mods = mods.toSet()
    }

    companion object {
        private val INSTANCE = FabricLoader()

        @JvmStatic
        fun getInstance(): FabricLoader = INSTANCE
    }
}
