// Stand-in for Minecraft 1.21.1 identifiers and registries (Identifier, RegistryKey, TagKey, RegistryEntry,
// Registry, DefaultedRegistry, Registries, RegistryKeys): only what Dex Cosmetics calls.
package net.minecraft

import org.joml.Vector3f

/** Identifier `namespace:path`. */
class class_2960 private constructor(private val namespace: String, private val path: String) {
    fun method_12836(): String = namespace
    fun method_12832(): String = path

    override fun toString() = "$namespace:$path"
    override fun equals(other: Any?) = other is class_2960 && other.namespace == namespace && other.path == path
    override fun hashCode() = 31 * namespace.hashCode() + path.hashCode()

    companion object {
        private val NAMESPACE = Regex("[a-z0-9_.-]+")
        private val PATH = Regex("[a-z0-9_./-]+")

        @JvmStatic fun method_60655(namespace: String, path: String): class_2960 {
            require(NAMESPACE.matches(namespace) && PATH.matches(path)) { "Invalid identifier: $namespace:$path" }
            return class_2960(namespace, path)
        }

        /** Parses `ns:path` (no ':' → minecraft); null when either part has characters an identifier may not hold. */
        @JvmStatic fun method_12829(id: String): class_2960? {
            val colon = id.indexOf(':')
            val ns = if (colon < 0) "minecraft" else id.substring(0, colon)
            val path = if (colon < 0) id else id.substring(colon + 1)
            return if (NAMESPACE.matches(ns) && PATH.matches(path)) class_2960(ns, path) else null
        }

        internal fun mc(path: String) = method_60655("minecraft", path)
    }
}

/** RegistryKey: which registry, and which value in it. */
data class class_5321<T>(val registry: class_2960, val value: class_2960) {
    override fun toString() = value.toString()
}

/** TagKey. */
data class class_6862<T>(val registry: class_5321<*>, val id: class_2960) {
    companion object {
        @JvmStatic fun <T> method_40092(registry: class_5321<out class_2378<T>>, id: class_2960): class_6862<T> = class_6862(registry, id)
    }
}

/** RegistryEntry: a value, plus the tags its registry puts it in (none for entries made outside a registry). */
class class_6880<T>(private val value: T, private val inTag: (class_6862<T>) -> Boolean = { false }) {
    fun comp_349(): T = value
    fun method_40220(tag: class_6862<T>): Boolean = inTag(tag)
}

/** Registry: ids ↔ values in registration order, and tags of values. */
open class class_2378<T>(val key: class_5321<out class_2378<T>>) : Iterable<T> {
    private val byId = LinkedHashMap<class_2960, T>()
    private val ids = HashMap<T, class_2960>()
    private val tags = HashMap<class_2960, Set<T>>()

    open fun method_10221(value: T): class_2960? = ids[value]
    open fun method_10223(id: class_2960): T? = byId[id]
    fun method_47983(value: T): class_6880<T> =
        class_6880(value) { tag -> tag.registry == key && tags[tag.id]?.contains(value) == true }

    override fun iterator(): Iterator<T> = byId.values.toList().iterator()

    fun <V : T> register(id: class_2960, value: V): V {
        require(id !in byId && value !in ids) { "Already registered: $id" }
        byId[id] = value
        ids[value] = id
        return value
    }

    fun tag(tagId: class_2960, values: Collection<T>) {
        tags[tagId] = values.toSet()
    }
}

/** DefaultedRegistry: unknown ids give the default value, unknown values the default id. */
class class_7922<T>(key: class_5321<out class_2378<T>>, private val defaultId: class_2960) : class_2378<T>(key) {
    override fun method_10221(value: T): class_2960 = super.method_10221(value) ?: defaultId
    override fun method_10223(id: class_2960): T =
        super.method_10223(id) ?: super.method_10223(defaultId) ?: error("default $defaultId not registered")
}

/** RegistryKeys. */
class class_7924 {
    companion object {
        @JvmField val field_41197: class_5321<class_2378<class_1792>> = class_5321(class_2960.mc("root"), class_2960.mc("item"))
    }
}

/** Registries: the item and particle type registries, built and filled here. */
class class_7923 {
    companion object {
        @JvmField val field_41178: class_7922<class_1792> = class_7922(class_7924.field_41197, class_2960.mc("air"))
        @JvmField val field_41180: class_2378<class_2396<*>> = class_2378(class_5321(class_2960.mc("root"), class_2960.mc("particle_type")))

        init {
            val names = listOf("air", "leather", "paper", "leather_helmet", "chest", "netherite_sword", "firework_star",
                "white_wool", "slime_ball", "wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword",
                "stick", "diamond")
            val swords = listOf("wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword", "netherite_sword")
            for (name in names) field_41178.register(class_2960.mc(name), class_1792())
            field_41178.tag(class_2960.mc("swords"), swords.map { field_41178.method_10223(class_2960.mc(it)) })

            field_41180.register(class_2960.mc("dust"), class_2396<class_2390>(class_2960.mc("dust")))
            for (name in listOf("end_rod", "flame", "soul", "soul_fire_flame", "heart", "happy_villager", "cloud")) {
                field_41180.register(class_2960.mc(name), class_2400(class_2960.mc(name)))
            }
        }
    }
}

/** ParticleEffect. */
interface class_2394

/** ParticleType, named by its registry id. */
open class class_2396<T : class_2394>(val id: class_2960) {
    override fun toString() = id.toString()
}

/** SimpleParticleType: a type that is its own effect. */
class class_2400(id: class_2960) : class_2396<class_2400>(id), class_2394

/** DustParticleEffect: an RGB colour (0..1) and a scale. */
class class_2390(val color: Vector3f, val scale: Float) : class_2394 {
    override fun toString() = "minecraft:dust " + listOf(color.x, color.y, color.z, scale).joinToString(" ") { f2(it.toDouble()) }

    companion object {
        @JvmField val field_28272: Vector3f = Vector3f(1f, 0f, 0f)
    }
}

/** ParticleTypes. */
class class_2398 {
    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField val field_11212: class_2396<class_2390> = class_7923.field_41180.method_10223(class_2960.mc("dust")) as class_2396<class_2390>
    }
}

/** Number format of every printed line. */
internal fun f2(v: Double): String = "%.2f".format(java.util.Locale.ROOT, v)
