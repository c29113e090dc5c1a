/*
 * Lets the ViewModel provider build a MainViewModel that receives both the Application and a given
 * MessageRepository, which the base AndroidViewModelFactory cannot supply.
 */
package com.weltenex.turnotronikcl.viewmodel

import android.app.Application
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import com.weltenex.mpscl.viewmodel.MainViewModel
import com.weltenex.turnotronikcl.model.MessageRepository

class CustomMainViewModelFactory(private val application: Application, private val messageRepository: MessageRepository) : ViewModelProvider.AndroidViewModelFactory(application)
{
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // modelClass is ignored, so every request returns a MainViewModel.
        return MainViewModel(application, messageRepository) as T
    }
}
