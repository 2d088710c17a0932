// Stand-in for Fabric Loader's ModInitializer: the common entrypoint the host calls once at start.
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}
