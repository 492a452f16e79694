/*
 * Queries and deletes default to id 1, and insert replaces any existing row with the same id.
 */
package com.valsavia.sense.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import io.reactivex.Observable

@Dao
interface UserDao {
    /**
     * Room's Observable emits again whenever the user table changes.
     */
    @Query("select * from user where id = :id limit 1")
    fun getUser(id: Int = 1): Observable<User>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: User)

    @Query("delete from user where id = :id")
    fun clear(id: Int = 1)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(user: User)
}
