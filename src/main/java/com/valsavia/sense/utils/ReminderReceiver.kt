package com.valsavia.sense.utils

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.splash.LaunchActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fired daily by NotificationScheduler's alarm; posts the reminder only on the saved days ("Sun"
 * .. "Sat"), and a tap opens the app.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val today = SimpleDateFormat("EEE", Locale.US).format(Date())
        if (SenseApplication.getSharedPrefs().reminderDays?.contains(today) != true) return

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(context.getString(R.string.reminder_channel_name))
                        .build())

        val openApp = PendingIntent.getActivity(context, 0,
                Intent(context, LaunchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_lumos_brain)
                .setContentTitle(context.getString(R.string.reminder_notification_title))
                .setContentText(context.getString(R.string.reminder_notification_text))
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "reminders"
        private const val NOTIFICATION_ID = 1
    }
}
