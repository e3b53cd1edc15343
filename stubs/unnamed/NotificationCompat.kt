// Stands in for androidx.core's NotificationCompat.Builder, NotificationCompat.Action and
// NotificationManagerCompat, which no registry here serves: the members ActionHandler calls,
// building and posting a real android.app.Notification through the Android SDK.
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    /** NotificationCompat.Action: a titled intent. */
    class Action(@JvmField val title: CharSequence?, @JvmField val intent: PendingIntent)

    /**
     * NotificationCompat.Builder: mNotification holds the icon and flags; the progress is
     * mProgressMax, mProgress and mProgressIndeterminate.
     */
    class Builder(@JvmField val context: Context) {
        @JvmField var mContentTitle: CharSequence? = null
        @JvmField var mContentText: CharSequence? = null
        @JvmField val mNotification = Notification()
        @JvmField var mProgressMax = 0
        @JvmField var mProgress = 0
        @JvmField var mProgressIndeterminate = false
        @JvmField var mContentIntent: PendingIntent? = null
        @JvmField val mActions = ArrayList<Action>()

        /** Sets or clears a flag of the notification. */
        fun setFlag(flag: Int, set: Boolean) {
            mNotification.flags = if (set) mNotification.flags or flag else mNotification.flags and flag.inv()
        }

        @Suppress("DEPRECATION")
        fun build(): Notification {
            // Only these fields, the actions and the flags reach the notification, while androidx
            // copies every field the builder holds.
            val builder = Notification.Builder(context)
                .setContentTitle(mContentTitle).setContentText(mContentText).setSmallIcon(mNotification.icon)
                .setProgress(mProgressMax, mProgress, mProgressIndeterminate).setContentIntent(mContentIntent)
            for (action in mActions) builder.addAction(Notification.Action.Builder(null, action.title, action.intent).build())
            return builder.build().also { it.flags = it.flags or mNotification.flags }
        }

        companion object {
            /** Limits a text to 5120 characters. */
            @JvmStatic
            fun limitCharSequenceLength(text: CharSequence?): CharSequence? =
                if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
        }
    }
}

/** NotificationManagerCompat: mNotificationManager is the platform manager; notify(id, notification) posts. */
class NotificationManagerCompat(context: Context) {
    @JvmField val mNotificationManager: NotificationManager = context.getSystemService(NotificationManager::class.java)!!

    fun notify(id: Int, notification: Notification) = mNotificationManager.notify(null, id, notification)
}
