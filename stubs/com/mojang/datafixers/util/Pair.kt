// Stand-in for Mojang DataFixerUpper's Pair: only Pair.of, getFirst and getSecond.
package com.mojang.datafixers.util

data class Pair<F, S>(val first: F, val second: S) {
    companion object {
        @JvmStatic fun <F, S> of(first: F, second: S): Pair<F, S> = Pair(first, second)
    }
}
