package com.valsavia.sense.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface SessionBundleDao {
    @get:Query("select * from session_bundle")
    val all: List<SessionBundleDB>

    @Query("select * from session_bundle")
    fun getAllAsLiveData(): LiveData<List<SessionBundleDB>>

    @Query("select * from session_bundle where id = :id limit 1")
    fun findById(id: String): SessionBundleDB?

    @Query("select status from session_bundle where id = :id limit 1")
    fun findStatusById(id: String): LiveData<String>

    /**
     * Highest priority first, then the longest waiting. Only rows not downloaded yet qualify: rows
     * being downloaded, done, or failed are left out, so a failed download does not come back and
     * a second chain does not request a bundle again.
     */
    @Query("select * from session_bundle where status = :status order by download_priority desc, last_updated asc limit 1")
    fun findNextSessionToDownload(status: String = SessionBundleStatus.NOT_DOWNLOADED.status): SessionBundleDB?

    /**
     * Only downloaded rows qualify, so a failed unzip does not come back.
     */
    @Query("select * from session_bundle where status = :status order by last_updated asc limit 1")
    fun findNextSessionToUnzip(status: String = SessionBundleStatus.DOWNLOADED.status): SessionBundleDB?

    /**
     * Puts the bundle ahead of every other row in the download order.
     */
    @Query("update session_bundle set download_priority = (select max(download_priority) from session_bundle) + 1 where id = :id")
    fun increaseSessionDownloadPriority(id: String)

    /**
     * REPLACE, since a changed download_version of a known bundle is inserted again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sessionBundle: SessionBundleDB)

    @Update
    fun update(sessionBundle: SessionBundleDB)

    @Query("delete from session_bundle where id = :id")
    fun clear(id: String)
}
