/*
 * Keeps a single process-wide Room database of Message rows and hands out its DAO. getInstance
 * builds it lazily the first time it is called, and destroyInstance drops the reference so the
 * next call builds a new one.
 */
package com.weltenex.turnotronikcl.model

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

@Database(
        entities = [Message::class],
        version = 1,
        exportSchema = false
)

abstract class AppDatabase : RoomDatabase() {

    abstract fun messageDao(): MessageDao

    companion object {

        @Volatile
        private var database: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase? {
            if (database == null) {
                synchronized(AppDatabase::class) {
                    // The second null check inside the lock stops two threads that both passed the
                    // outer check from building two databases.
                    database = database ?: Room.databaseBuilder(
                            context.applicationContext,
                            AppDatabase::class.java,
                            "database.db"
                    )
                            .allowMainThreadQueries()
                            .build()
                }
            }
            return database
        }

        fun destroyInstance() {
            database = null
        }
    }
}
