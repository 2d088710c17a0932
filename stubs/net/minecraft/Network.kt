// Stand-in for Minecraft 1.21.1 screens and packets (ScreenHandler, PlayerScreenHandler, ScreenHandlerType,
// SlotActionType, Packet, slot/equipment/click packets, ServerPlayNetworkHandler): only what Dex Cosmetics calls.
package net.minecraft

import com.mojang.datafixers.util.Pair
import net.minecraft.server.MinecraftServer

/** ScreenHandler; onSlotClick and sendContentUpdates are the stand-in's own names. */
abstract class class_1703(@JvmField val field_7763: Int) {
    private var revision = 0
    var cursor: class_1799 = class_1799.field_8037

    fun method_37422(): Int = ++revision
    fun method_34255(): class_1799 = cursor

    abstract fun onSlotClick(slot: Int)
    abstract fun sendContentUpdates()
}

/** PlayerScreenHandler (sync id 0); slot 5 is the head. */
class class_1723(private val player: class_1657) : class_1703(0) {
    private var sentHead = class_1799.field_8037.toString()

    /** A click on the head slot swaps the cursor stack and the head stack. */
    override fun onSlotClick(slot: Int) {
        if (slot != HEAD_SLOT) return
        val head = player.method_6118(class_1304.field_6169)
        player.method_5673(class_1304.field_6169, cursor)
        cursor = head
    }

    override fun sendContentUpdates() {
        val head = player.method_6118(class_1304.field_6169)
        if (head.toString() == sentHead) return
        sentHead = head.toString()
        (player as? class_3222)?.field_13987?.method_14364(class_2653(field_7763, method_37422(), HEAD_SLOT, head))
    }

    private companion object {
        const val HEAD_SLOT = 5
    }
}

/** ScreenHandlerType. */
class class_3917 private constructor(val rows: Int) {
    val size = rows * 9

    companion object {
        @JvmField val field_17327 = class_3917(6)
    }
}

/** SlotActionType. */
enum class class_1713 { PICKUP }

/** Packet. */
interface class_2596

/** ScreenHandlerSlotUpdateS2CPacket. */
class class_2653(val syncId: Int, val revision: Int, val slot: Int, val stack: class_1799) : class_2596 {
    override fun toString() = "SlotUpdate(sync=$syncId, rev=$revision, slot=$slot, $stack)"
}

/** EntityEquipmentUpdateS2CPacket. */
class class_2744(val entityId: Int, val equipment: List<Pair<class_1304, class_1799>>) : class_2596 {
    override fun toString() = "Equipment(#$entityId, " + equipment.joinToString(", ") { "${it.first.label}=${it.second}" } + ")"
}

/** ClickSlotC2SPacket. */
class class_2813(val syncId: Int, private val slot: Int) : class_2596 {
    fun method_12192(): Int = slot
}

/** ServerPlayNetworkHandler: `player` is the same object as field_14140 (the name Fabric's events use). */
open class class_3244(private val server: MinecraftServer, @JvmField var field_14140: class_3222) {
    val player: class_3222 get() = field_14140

    fun method_14364(packet: class_2596) {
        server.print("packet -> ${field_14140.method_5477().string}: $packet")
    }

    /** A click counts only on the screen the player has open now. */
    open fun method_12076(packet: class_2813) {
        val handler = field_14140.field_7512
        if (packet.syncId != handler.field_7763) return
        handler.onSlotClick(packet.method_12192())
        handler.sendContentUpdates()
    }
}
