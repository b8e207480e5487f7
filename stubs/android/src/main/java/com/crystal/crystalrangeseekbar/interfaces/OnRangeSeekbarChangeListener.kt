// Stand-in for Crystal Range Seekbar's OnRangeSeekbarChangeListener.
package com.crystal.crystalrangeseekbar.interfaces

fun interface OnRangeSeekbarChangeListener {
    fun valueChanged(minValue: Number, maxValue: Number)
}
