/*
 * Room entity for one stored message; an id of 0 lets Room generate the key on insert.
 */
package com.weltenex.turnotronikcl.model

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity
data class Message(
        @PrimaryKey(autoGenerate = true)
        var id: Int = 0,
        var title: String = "",
        var text: String = ""
)
