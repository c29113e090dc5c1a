/*
 * Writes a remaining-characters counter into a given TextView.
 */
package com.weltenex.mpscl.util

import android.widget.TextView

object CountUpdater {

    fun updateCounter(textViewCounter: TextView, maxLength: Int, numberOfCharacters: Int) {
        // A max of 100 with 30 typed shows "70/100".
        textViewCounter.text = "${maxLength - numberOfCharacters}/$maxLength"
    }
}
