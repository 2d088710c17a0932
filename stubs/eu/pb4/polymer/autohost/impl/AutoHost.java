// Stand-in for polymer-autohost's initializer: offers the built resource pack to players when they join.
package eu.pb4.polymer.autohost.impl;

import eu.pb4.polymer.autohost.api.ResourcePackDataProvider;
import eu.pb4.polymer.autohost.impl.providers.GameDirPackProvider;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

public class AutoHost implements ModInitializer {
    public static ResourcePackDataProvider provider = new GameDirPackProvider();
    public static AutoHostConfig config = new AutoHostConfig();

    public static final class AutoHostConfig {
        public boolean enabled = true;
    }

    @Override
    public void onInitialize() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (config.enabled && provider.isReady()) {
                provider.offer(handler.field_14140);
            }
        });
    }
}
