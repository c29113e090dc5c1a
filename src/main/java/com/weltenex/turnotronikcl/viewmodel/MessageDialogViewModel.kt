/*
 * Checks whether a title clashes with any title in the given messages and exposes the answer as
 * read-only LiveData, which starts as true.
 */
package com.weltenex.turnotronikcl.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.weltenex.turnotronikcl.model.Message

class MessageDialogViewModel(private val messages: List<Message>) : ViewModel() {

    private val isTitleUnique = MutableLiveData<Boolean>()

    fun isTitleUnique(): LiveData<Boolean> = isTitleUnique

    init {
        isTitleUnique.value = true
    }

    fun onTitleChanged(title: String) {
        // The loop stops at the first exact, case-sensitive match; an empty list always leaves the
        // flag true.
        messages.forEach {
            if (it.title == title) {
                isTitleUnique.value = false
                return
            }
        }

        isTitleUnique.value = true
    }
}
