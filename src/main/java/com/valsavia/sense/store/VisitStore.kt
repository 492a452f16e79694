package com.valsavia.sense.store

import com.valsavia.sense.SenseApplication
import com.valsavia.sense.utils.MLog

import java.util.UUID
import java.util.concurrent.TimeUnit

object VisitStore {
    private const val RESET_TIME_IN_MINUTES = 20L

    private const val TAG = "VisitStore"

    var visitId = UUID.randomUUID().toString()

    var timeCreated = System.currentTimeMillis()

    init {
        recordVisitActionTime()
        MLog.d(TAG, "init{} visitId: $visitId ~ timeCreated: $timeCreated")
    }

    fun updateVisitDataIfStale() {
        // 20 mins passed
        val timeOfLatestEventSent = SenseApplication.sharedPrefs.timeOfLatestEventSent
        // A gap over 20 minutes (1,200,000 ms) starts a new visit. A cold start is a new visit
        // already: init records the time, and UserStore's launch counts it.
        if (System.currentTimeMillis() - timeOfLatestEventSent > TimeUnit.MINUTES.toMillis(RESET_TIME_IN_MINUTES)) {
           resetVisitData()
        }
        // Refreshed on every call, so the 20-minute window slides with activity.
        recordVisitActionTime()
    }

    private fun recordVisitActionTime() {
        SenseApplication.sharedPrefs.recordTimeOfEventSend()
    }

    private fun resetVisitData() {
        timeCreated = System.currentTimeMillis()
        visitId = UUID.randomUUID().toString()
        SenseApplication.userStore.incrementVisitCount()
        MLog.d(TAG, "resetVisitData() visitId: $visitId ~ timeCreated: $timeCreated")
    }
}
