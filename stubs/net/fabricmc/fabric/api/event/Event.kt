// Stand-in for Fabric API's Event: keeps listeners in registration order; the invoker calls every one of them.
package net.fabricmc.fabric.api.event

class Event<T> private constructor(private val combine: (List<T>) -> T) {
    private val listeners = ArrayList<T>()

    /**
     * Registration is unsynchronized here; Fabric's events register listeners under a lock.
     */
    fun register(listener: T) {
        listeners.add(listener)
    }

    /** One listener that calls every registered listener in order (a snapshot, so listeners may register more). */
    fun invoker(): T = combine(listeners.toList())

    companion object {
        /** Stub-own factory: [combine] turns the current listener list into a single invoker. */
        @JvmStatic
        fun <T> create(combine: (List<T>) -> T): Event<T> = Event(combine)
    }
}
