// Stand-in for Minecraft 1.21.1 items and their data (Item, Items, ItemStack, data components, NbtComponent,
// CustomModelDataComponent, Unit, NbtCompound): only what Dex Cosmetics calls.
package net.minecraft

/** Item: known by its id in the item registry. */
open class class_1792 {
    override fun toString() = class_7923.field_41178.method_10221(this).toString()
}

/** Items. */
class class_1802 {
    companion object {
        private fun item(path: String): class_1792 = class_7923.field_41178.method_10223(class_2960.mc(path))

        @JvmField val field_8162 = item("air")
        @JvmField val field_8745 = item("leather")
        @JvmField val field_8407 = item("paper")
        @JvmField val field_8267 = item("leather_helmet")
        @JvmField val field_8106 = item("chest")
        @JvmField val field_22022 = item("netherite_sword")
        @JvmField val field_8450 = item("firework_star")
        @JvmField val field_19044 = item("white_wool")
        @JvmField val field_8777 = item("slime_ball")
    }
}

/** ComponentType. */
class class_9331<T>(val id: String) {
    override fun toString() = id
}

/** DataComponentTypes. */
class class_9334 {
    companion object {
        @JvmField val field_49628 = class_9331<class_9279>("minecraft:custom_data")
        @JvmField val field_49631 = class_9331<class_2561>("minecraft:custom_name")
        @JvmField val field_49637 = class_9331<class_9280>("minecraft:custom_model_data")
        @JvmField val field_50074 = class_9331<class_3902>("minecraft:hide_tooltip")
    }
}

/** ItemStack: an item and its data components, in the order they were set. */
class class_1799(private val item: class_1792) {
    private val components = LinkedHashMap<class_9331<*>, Any>()

    fun method_7909(): class_1792 = item
    fun method_7960(): Boolean = item === class_1802.field_8162

    @Suppress("UNCHECKED_CAST")
    fun <T> method_57824(type: class_9331<T>): T? = components[type] as T?

    /** Sets [type] to [value] (null removes it); gives the previous value. */
    @Suppress("UNCHECKED_CAST")
    fun <T> method_57379(type: class_9331<T>, value: T?): T? =
        (if (value == null) components.remove(type) else components.put(type, value)) as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> method_57381(type: class_9331<T>): T? = components.remove(type) as T?

    fun copy(): class_1799 = class_1799(item).also { it.components.putAll(components) }

    override fun toString(): String {
        if (components.isEmpty()) return item.toString()
        return components.entries.joinToString(", ", "$item{", "}") { (type, value) ->
            val shown = when (value) {
                is class_2561 -> "\"${value.string}\""
                is class_3902 -> "{}"
                else -> value.toString()
            }
            "$type=$shown"
        }
    }

    companion object {
        @JvmField val field_8037 = class_1799(class_1802.field_8162)
    }
}

/** NbtComponent: holds its own copy of a compound. */
class class_9279 private constructor(private val nbt: class_2487) {
    fun method_57461(): class_2487 = nbt.copy()
    override fun toString() = nbt.toString()

    companion object {
        @JvmStatic fun method_57456(nbt: class_2487): class_9279 = class_9279(nbt.copy())
    }
}

/** CustomModelDataComponent. */
data class class_9280(val value: Int) {
    override fun toString() = value.toString()
}

/** Unit. */
enum class class_3902 { field_17274 }

/** NbtCompound holding strings and booleans (as bytes 1b/0b, the way NBT keeps them). */
class class_2487 {
    private val entries = LinkedHashMap<String, Any>()

    fun method_10545(key: String): Boolean = key in entries
    fun method_10551(key: String) { entries.remove(key) }
    fun method_10556(key: String, value: Boolean) { entries[key] = value }
    fun method_10558(key: String): String = entries[key] as? String ?: ""
    fun method_10582(key: String, value: String) { entries[key] = value }
    fun method_33133(): Boolean = entries.isEmpty()
    fun getBoolean(key: String): Boolean = entries[key] == true
    fun copy(): class_2487 = class_2487().also { it.entries.putAll(entries) }

    override fun toString() = entries.entries.joinToString(",", "{", "}") { (k, v) ->
        k + ":" + if (v is Boolean) (if (v) "1b" else "0b") else "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
