// Stand-in for Polymer's resource-pack utilities: builds polymer/resource_pack.zip from what the mods add.
package eu.pb4.polymer.resourcepack.api;

import eu.pb4.polymer.common.api.events.SimpleEvent;
import java.util.function.Consumer;
import net.fabricmc.loader.api.FabricLoader;

public final class PolymerResourcePackUtils {
    private static final ResourcePackCreator INSTANCE = new ResourcePackCreator();

    public static final SimpleEvent<Consumer<ResourcePackBuilder>> RESOURCE_PACK_CREATION_EVENT = INSTANCE.getCreationEvent();

    private PolymerResourcePackUtils() {
    }

    /** Builds {@code <gameDir>/polymer/resource_pack.zip}; true when the zip was written. */
    public static boolean buildMain() {
        return INSTANCE.build(FabricLoader.getInstance().getGameDir().resolve("polymer/resource_pack.zip"));
    }

    /** Adds the {@code assets/} tree of the mod whose classpath fabric.mod.json has this id; false if not found. */
    public static boolean addModAssets(String modId) {
        return INSTANCE.addAssetSource(modId);
    }
}
