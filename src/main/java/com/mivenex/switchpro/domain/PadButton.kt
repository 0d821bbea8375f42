package com.mivenex.switchpro.domain

class PadButton @JvmOverloads constructor(var tag: String, var size: Int, var x: Float, var y: Float, isVertical: Boolean = true) {
    var isVertical: Boolean = isVertical

}
