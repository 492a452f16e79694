package com.valsavia.sense.database

import androidx.room.TypeConverter
import org.json.JSONArray

/**
 * Stores User.access as a JSON array of strings.
 */
class Converters {
    @TypeConverter
    fun fromAccess(access: ArrayList<String>): String = JSONArray(access).toString()

    @TypeConverter
    fun toAccess(value: String): ArrayList<String> {
        val array = JSONArray(value)
        return ArrayList((0 until array.length()).map { array.getString(it) })
    }
}
