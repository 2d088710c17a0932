// Stand-in for Polymer's item utilities: which stacks get a client-side look, and the handlers that make it.
package eu.pb4.polymer.core.api.item;

import eu.pb4.polymer.common.api.events.SimpleEvent;
import java.util.function.Predicate;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class PolymerItemUtils {
    /** Any listener saying yes makes the stack go through {@link #ITEM_MODIFICATION_EVENT}. */
    public static final SimpleEvent<Predicate<class_1799>> ITEM_CHECK = new SimpleEvent<>();
    public static final SimpleEvent<ItemModificationEventHandler> ITEM_MODIFICATION_EVENT = new SimpleEvent<>();

    private PolymerItemUtils() {
    }

    @FunctionalInterface
    public interface ItemModificationEventHandler {
        class_1799 modify(class_1799 original, class_1799 client, class_3222 player);
    }

    /** The stack as the player's client gets it: a modified copy when a check claims it, else the stack itself. */
    public static class_1799 getPolymerItemStack(class_1799 stack, class_3222 player) {
        if (stack.method_7960() || ITEM_CHECK.invokers().stream().noneMatch(check -> check.test(stack))) {
            return stack;
        }
        class_1799 client = stack.copy();
        for (ItemModificationEventHandler handler : ITEM_MODIFICATION_EVENT.invokers()) {
            client = handler.modify(stack, client, player);
        }
        return client;
    }
}
