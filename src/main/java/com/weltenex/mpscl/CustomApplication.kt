/*
 * Builds one Room database when the application starts and exposes it through a read-only
 * property; main-thread queries are allowed, so UI code may query it directly.
 */
package com.weltenex.mpscl

import android.app.Application
import android.arch.persistence.room.Room
import com.weltenex.turnotronikcl.model.AppDatabase

class CustomApplication : Application() {
    lateinit var appDatabase: AppDatabase
        private set

    override fun onCreate() {
        super.onCreate()
        appDatabase = Room.
                databaseBuilder(this, AppDatabase::class.java, "database.db")
                .allowMainThreadQueries()
                .build()
    }
}
