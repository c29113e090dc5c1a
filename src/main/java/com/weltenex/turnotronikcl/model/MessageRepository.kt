/*
 * Forwards inserts, reads and deletes straight to one shared MessageDao, and can also build an
 * in-memory list of sample messages that does not use the database.
 */
package com.weltenex.turnotronikcl.model

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData

class MessageRepository private constructor(private val messageDao: MessageDao) {

    fun insertMessage(message: Message) {
        messageDao.insert(message)
    }

    fun getMessages(): LiveData<List<Message>> {
        return messageDao.getAll()
    }

    fun delete(message: Message){
        messageDao.delete(message)
    }

    companion object {

        @Volatile
        private var repository: MessageRepository? = null

        fun instance(messageDao: MessageDao): MessageRepository? {
            if (repository == null) {
                synchronized(MessageRepository::class.java) {
                    // Only the DAO passed on the first call is kept; later calls return the
                    // existing repository whatever DAO they pass, until destroyInstance clears it.
                    repository = repository ?: MessageRepository(messageDao)
                }
            }
            return repository
        }


        /* Fake data generation */
        fun getFakeData(): LiveData<List<Message>> {
            val fakeMessages: MutableList<Message> = mutableListOf()

            var wrapText = ""
            // Appending the Int 4 twenty times gives twenty '4' characters, so the first body
            // reads "Cuerpo de mensaje 1" followed by that run.
            for (i in 1..20)
                wrapText += 4

            // Indices 0..5 produce six messages, with ids and titles 1 to 6.
            for (i in 0..5) {
                fakeMessages.add(Message(i + 1, "${i + 1}", "Cuerpo de mensaje ${i + 1}$wrapText"))
            }

            val fakeMessagesLive : MutableLiveData<List<Message>> = MutableLiveData()
            fakeMessagesLive.value = fakeMessages

            return fakeMessagesLive
        }

        fun destroyInstance(){
            repository = null
        }
    }
}
