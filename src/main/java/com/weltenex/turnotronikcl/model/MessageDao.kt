/*
 * Room generates this DAO's code. getAll returns LiveData that emits the whole table again after
 * each change, insert replaces any row with the same id, and delete removes the row matching the
 * primary key.
 */
package com.weltenex.turnotronikcl.model

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
interface MessageDao {
    @Query("SELECT* FROM Message")
    fun getAll(): LiveData<List<Message>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(message: Message)

    @Delete
    fun delete(message: Message)
}
