/*
 * Mutable record of a button's tag, size, x and y position and orientation, vertical unless
 * stated.
 */
package com.mivenex.switchpro.domain

class PadButton @JvmOverloads constructor(@JvmField var tag: String, @JvmField var size: Int, @JvmField var x: Float, @JvmField var y: Float, isVertical: Boolean = true) {
    @JvmField var isVertical: Boolean = isVertical
    fun getTag() = tag
    fun getSize() = size
    fun getX() = x
    fun getY() = y
    fun isVertical() = isVertical

}
