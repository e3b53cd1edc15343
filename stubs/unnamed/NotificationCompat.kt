// Stands in for androidx.core's NotificationCompat.Builder (ai1), NotificationCompat.Action (zh1)
// and NotificationManagerCompat, which no registry here serves: the members ActionHandler calls,
// building and posting a real android.app.Notification through the Android SDK.
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

/** NotificationCompat.Action: a titled intent. */
class zh1(@JvmField val title: CharSequence?, @JvmField val intent: PendingIntent)

/**
 * NotificationCompat.Builder: e title, f text, m the notification (its icon and flags), h/i/j the
 * progress max, value and indeterminate flag, g the content intent, b the actions.
 */
class ai1(@JvmField val context: Context) {
    @JvmField var e: CharSequence? = null
    @JvmField var f: CharSequence? = null
    @JvmField val m = Notification()
    @JvmField var h = 0
    @JvmField var i = 0
    @JvmField var j = false
    @JvmField var g: PendingIntent? = null
    @JvmField val b = ArrayList<zh1>()

    /** Sets or clears a flag of the notification. */
    fun c(flag: Int, set: Boolean) {
        m.flags = if (set) m.flags or flag else m.flags and flag.inv()
    }

    @Suppress("DEPRECATION")
    fun a(): Notification {
        val builder = Notification.Builder(context)
            .setContentTitle(e).setContentText(f).setSmallIcon(m.icon)
            .setProgress(h, i, j).setContentIntent(g)
        for (action in b) builder.addAction(Notification.Action.Builder(null, action.title, action.intent).build())
        return builder.build().also { it.flags = it.flags or m.flags }
    }

    companion object {
        /** Limits a text to 5120 characters. */
        @JvmStatic
        fun b(text: CharSequence?): CharSequence? = if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
    }
}

/** NotificationManagerCompat: b is the platform manager; a(id, notification) posts. */
class NotificationManagerCompat(context: Context) {
    @JvmField val b: NotificationManager = context.getSystemService(NotificationManager::class.java)!!

    fun a(id: Int, notification: Notification) = b.notify(null, id, notification)
}
