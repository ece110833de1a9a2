/*
 * Pairs a thumbnail link with its title for one row in Fresh's grid.
 */
package com.weltafen.minimal.Xtras

data class FreshModel(val link: String,
                     val name: String)
