/*
 * Holds one wallpaper's image link and display name as an immutable value.
 */
package com.weltafen.minimal

data class WallModel(val link: String,
                     val name: String)
