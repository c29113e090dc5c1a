/*
 * Maps colour channels of 0, 127 or 255 to digits 0, 1 or 2; colorCodeToString packs three colours
 * into nine digits, and toColor reads three digits back into one opaque colour.
 */
package com.weltenex.mpscl.util

import android.graphics.Color

fun colorCodeToString(upper: Int, lower: Int, background: Int): String {
    val map = mapOf(0 to "0", 127 to "1", 255 to "2")
    // Digits go upper, lower, background, each red-green-blue, so a pure red upper starts "200";
    // any other channel value prints as "null".
    return "${map[Color.red(upper)]}${map[Color.green(upper)]}${map[Color.blue(upper)]}${map[Color.red(lower)]}${map[Color.green(
            lower)]}${map[Color.blue(lower)]}${map[Color.red(background)]}${map[Color.green(background)]}${map[Color.blue(
            background)]}"
}

fun toColor(color: String): Int {
    val map = mapOf("0" to 0, "1" to 127, "2" to 255)
    // Alpha is fixed at 255 and unknown digits give 0, so "210" gives 0xFFFF7F00.
    return (255 shl 24) or ((map[color[0].toString()] ?: 0) shl 16) or ((map[color[1].toString()] ?: 0) shl 8) or (map[color[2].toString()] ?: 0)
}
