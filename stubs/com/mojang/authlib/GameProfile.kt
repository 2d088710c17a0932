// Stand-in for Mojang authlib's GameProfile: a player's id and name, only what Dex Cosmetics and the stand-ins use.
package com.mojang.authlib

import java.util.UUID

data class GameProfile(val id: UUID, val name: String)
