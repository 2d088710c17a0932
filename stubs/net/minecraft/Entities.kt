// Stand-in for Minecraft 1.21.1 entities (Entity, LivingEntity, ArmorStandEntity, ItemEntity, PlayerEntity,
// ServerPlayerEntity, EquipmentSlot, EntityPose): only what Dex Cosmetics calls, plus the state the example host reads.
package net.minecraft

import com.mojang.authlib.GameProfile
import net.minecraft.server.MinecraftServer
import java.util.EnumMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/** EquipmentSlot. */
enum class class_1304(val label: String) { field_6169("head") }

/** EntityPose. */
enum class class_4050(val label: String) {
    STANDING("standing"), field_18079("swimming"), field_18077("fall_flying"), field_18078("sleeping"), field_18080("spin_attack")
}

/** Entity: numbered from a global counter; every effect on it prints through its world's server. */
abstract class class_1297(var world: class_1937) {
    private val id = NEXT_ID.incrementAndGet()
    private val uuid: UUID = UUID.randomUUID()
    var x = 0.0
    var y = 0.0
    var z = 0.0
    var yaw = 0f
    var pose = class_4050.STANDING
    var invulnerable = false
    var noGravity = false
    var removed = false
        private set
    var vehicle: class_1297? = null
        private set
    val passengers: MutableList<class_1297> = mutableListOf()

    /** Kind shown in spawn lines: "armor_stand", "player", "item". */
    abstract val kind: String

    /** What a spawn line shows after the world id. */
    open fun spawnDetails(): String = ""

    protected fun host(line: String) = world.method_8503().print(line)

    fun method_5628(): Int = id
    open fun method_5667(): UUID = uuid
    fun method_23317(): Double = x
    fun method_23318(): Double = y
    fun method_23321(): Double = z
    fun method_18376(): class_4050 = pose
    fun method_37908(): class_1937 = world
    open fun method_5477(): class_2561 = class_2561.method_43470(kind)
    open fun method_5820(): String = method_5667().toString()
    open fun method_5687(level: Int): Boolean = false
    open fun method_5671(): class_2168 =
        class_2168(world.method_8503(), method_5477().string, null, 0, false, world as class_3218, class_243(x, y, z))

    fun method_5684(invulnerable: Boolean) { this.invulnerable = invulnerable }
    fun method_5875(noGravity: Boolean) { this.noGravity = noGravity }
    fun method_36456(yaw: Float) { this.yaw = yaw }

    open fun method_5749(nbt: class_2487) {
        if (nbt.method_10545("Invulnerable")) invulnerable = nbt.getBoolean("Invulnerable")
        if (nbt.method_10545("NoGravity")) noGravity = nbt.getBoolean("NoGravity")
    }

    fun method_5873(vehicle: class_1297, force: Boolean): Boolean {
        var v: class_1297? = vehicle
        while (v != null) { // no riding oneself, directly or through a chain
            if (v === this) return false
            v = v.vehicle
        }
        if (this.vehicle === vehicle || vehicle.removed) return false
        if (this.vehicle != null) method_5848()
        this.vehicle = vehicle
        vehicle.passengers += this
        host("ride #$id -> #${vehicle.id}")
        return true
    }

    fun method_5848() {
        val v = vehicle ?: return
        v.passengers -= this
        vehicle = null
        host("dismount #$id")
    }

    fun method_31472() {
        if (removed) return
        removed = true
        vehicle?.passengers?.remove(this)
        vehicle = null
        passengers.forEach { it.vehicle = null }
        passengers.clear()
        (world as? class_3218)?.entities?.remove(this)
        host("remove #$id")
    }

    private companion object {
        val NEXT_ID = AtomicInteger()
    }
}

/** LivingEntity: yaws, equipment, status effects (id → duration in ticks) and a scale attribute. */
abstract class class_1309(world: class_1937) : class_1297(world) {
    @JvmField var field_6283: Float = 0f
    @JvmField var field_6241: Float = 0f
    var mainHand: class_1799 = class_1799.field_8037
    val effects: MutableMap<class_2960, Int> = LinkedHashMap()
    private val equipment = EnumMap<class_1304, class_1799>(class_1304::class.java)
    /**
     * Only the scale attribute is held, so method_5996 gives null for any other; Minecraft's
     * living entities carry their type's whole default attribute set.
     */
    private val attributes = mapOf(class_5134.field_47760 to class_1324(class_5134.field_47760))

    fun method_5996(attribute: class_6880<class_1320>): class_1324? = attributes[attribute]
    fun method_6047(): class_1799 = mainHand
    fun method_6118(slot: class_1304): class_1799 = equipment[slot] ?: class_1799.field_8037
    fun method_5673(slot: class_1304, stack: class_1799) { equipment[slot] = stack }

    /**
     * This always replaces any current instance and returns true. Minecraft returns false when the
     * entity cannot take the effect or when the instance already present is not upgraded by the
     * new one.
     */
    fun method_6092(instance: class_1293): Boolean {
        val id = instance.effect.comp_349().id
        effects[id] = instance.duration
        host("effect ${method_5477().string} + $id ${instance.duration}t")
        return true
    }

    fun method_6016(effect: class_6880<class_1291>): Boolean {
        val id = effect.comp_349().id
        if (effects.remove(id) == null) return false
        host("effect ${method_5477().string} - $id")
        return true
    }
}

/** ArmorStandEntity. */
class class_1531(world: class_1937, x: Double, y: Double, z: Double) : class_1309(world) {
    override val kind = "armor_stand"
    var invisible = false
    var marker = false
    var noBasePlate = false

    init {
        this.x = x; this.y = y; this.z = z
    }

    override fun method_5749(nbt: class_2487) {
        super.method_5749(nbt)
        if (nbt.method_10545("Invisible")) invisible = nbt.getBoolean("Invisible")
        if (nbt.method_10545("Marker")) marker = nbt.getBoolean("Marker")
        if (nbt.method_10545("NoBasePlate")) noBasePlate = nbt.getBoolean("NoBasePlate")
    }

    override fun spawnDetails() = listOfNotNull(
        "invisible".takeIf { invisible }, "marker".takeIf { marker }, "no_base_plate".takeIf { noBasePlate },
        "head=${method_6118(class_1304.field_6169)}",
        "scale=${f2(method_5996(class_5134.field_47760)!!.value)}",
    ).joinToString(" ")
}

/** ItemEntity: a stack lying in the world. */
open class class_1542(world: class_1937, x: Double, y: Double, z: Double, private val stack: class_1799) : class_1297(world) {
    override val kind = "item"

    init {
        this.x = x; this.y = y; this.z = z
    }

    override fun spawnDetails() = stack.toString()

    fun method_6983(): class_1799 = stack

    /** Picked up into the player's main hand when that is empty; otherwise it stays. */
    open fun method_5694(player: class_1657) {
        // Minecraft instead inserts into any inventory slot, can take part of the stack and waits
        // for the item's pickup delay; none of that happens here.
        if (removed || !player.method_6047().method_7960()) return
        player.mainHand = stack
        method_31472()
    }
}

/** PlayerEntity. */
abstract class class_1657(world: class_1937) : class_1309(world) {
    @JvmField val field_7498: class_1723 = class_1723(this)
    @JvmField var field_7512: class_1703 = field_7498

    /**
     * overlay is ignored here; Minecraft shows an overlay message above the hotbar rather than in
     * chat.
     */
    fun method_7353(message: class_2561, overlay: Boolean) {
        host("message -> ${method_5477().string}: ${message.string}")
    }

    fun method_17356(sound: class_3414, category: class_3419, volume: Float, pitch: Float) {
        host("sound -> ${method_5477().string}: ${sound.id} ${category.label} ${f2(volume.toDouble())} ${f2(pitch.toDouble())}")
    }
}

/** ServerPlayerEntity. */
class class_3222(@JvmField val field_13995: MinecraftServer, world: class_3218, val profile: GameProfile) : class_1657(world) {
    @JvmField var field_13987: class_3244 = class_3244(field_13995, this)
    override val kind = "player"
    var permissionLevel = 0

    /** The sync id the next opened screen gets (1, 2, 3, ...). */
    var nextSyncId = 1

    override fun method_5667(): UUID = profile.id
    override fun method_5477(): class_2561 = class_2561.method_43470(profile.name)
    override fun method_5820(): String = profile.name
    override fun method_5687(level: Int): Boolean = permissionLevel >= level
    override fun method_5671(): class_2168 =
        class_2168(field_13995, profile.name, this, permissionLevel, false, world as class_3218, class_243(x, y, z))
}
