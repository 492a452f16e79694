/*
 * Room entity for the single cached user row. The access list is stored through the database's
 * type converters.
 */
package com.valsavia.sense.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.ArrayList

@Entity(tableName = "user")
data class User(@PrimaryKey(autoGenerate = false) val id: Int = 1,
                val email: String? = "",
                val name: String?,
                @ColumnInfo(name = "firebae_token", index = true) var firebaseToken: String?,
                @ColumnInfo(name = "firebase_id", index = true) val firebaseId: String?,
                @ColumnInfo(name = "is_anonymous") val isAnonymous: Boolean,
                val access: ArrayList<String> = arrayListOf()) {

    /**
     * Copies every field except id, which falls back to the default 1, and replaces the access
     * list.
     */
    fun withNewAccess(newAccess: ArrayList<String>): User = User(email = email, name = name,
            firebaseToken = firebaseToken, firebaseId = firebaseId, isAnonymous = isAnonymous, access = newAccess)

    /**
     * Leaves out the token and the access list.
     */
    fun toStringShort() = "fId=$firebaseId, email=$email, name=$name, isAnonymous=$isAnonymous"
}
