/*
 * Passes an existing message list into MessageDialogViewModel through the ViewModel provider;
 * create ignores modelClass and always returns that view model.
 */
package com.weltenex.turnotronikcl.viewmodel

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import com.weltenex.turnotronikcl.model.Message

class CustomMessagesDialogViewModelFactory(private val messages: List<Message>) : ViewModelProvider.NewInstanceFactory(){

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return MessageDialogViewModel(messages) as T
    }
}
