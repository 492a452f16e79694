/*
 * Room database for the User and SessionBundleDB tables, shared as one lazily built instance.
 */
package com.valsavia.sense.database

import android.content.Context
import android.util.Log

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * The schema is version 1 with no migrations, so changing either entity needs a version bump and a
 * migration, or Room fails on open.
 */
@Database(entities = arrayOf(User::class, SessionBundleDB::class), version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun userDao(): UserDao
    abstract fun sessionBundleDao(): SessionBundleDao

    companion object {
        private const val DB_NAME = "Sense.db"
        private const val TAG = "AppDatabase"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check stops two threads from building separate databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also {
                    INSTANCE = it
                }
            }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            Log.d(TAG, "building AppDatabase....")

            // The application context keeps the singleton from holding an activity alive.
            return Room.databaseBuilder(context.applicationContext,
                    AppDatabase::class.java, DB_NAME).build()
        }
    }

}
