/*
 * Holds a width and height as an immutable pair with value equality.
 */
package com.weltafen.minimal

data class Bounds(val m_width:Double, val m_height:Double)
