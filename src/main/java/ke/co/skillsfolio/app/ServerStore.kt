package ke.co.skillsfolio.app

import android.content.Context

/**
 * The chosen server and the notification preferences, kept in SharedPreferences. Until a server
 * is chosen, the online server is the one in use.
 */
object ServerStore {
    const val ONLINE_URL = "https://online-server.example"
    private const val KEY_URL = "serverUrl"
    private const val KEY_NAME = "serverName"
    private const val KEY_NOTIFICATIONS = "notificationsEnabled"
    private const val KEY_LAST_NOTIFICATION = "lastNotificationAt"

    private fun prefs(context: Context) =
        context.getSharedPreferences("server", Context.MODE_PRIVATE)

    fun hasChosenServer(context: Context) = prefs(context).contains(KEY_URL)

    fun serverUrl(context: Context): String = prefs(context).getString(KEY_URL, null) ?: ONLINE_URL

    /**
     * Before any choice this falls back through serverUrl to ONLINE_URL.
     */
    fun serverName(context: Context): String =
        prefs(context).getString(KEY_NAME, null) ?: serverUrl(context)

    /**
     * Stores a server. A typed address is made usable as a base URL: trimmed, "http://" added when
     * it has no scheme, a trailing "/" dropped. A different server clears the watermark, so its
     * first poll anchors it anew.
     */
    fun setServer(context: Context, url: String, name: String) {
        val clean = url.trim().let { if ("://" in it) it else "http://$it" }.removeSuffix("/")
        val editor = prefs(context).edit().putString(KEY_URL, clean).putString(KEY_NAME, name)
        // Compared with the URL stored before this edit. On a first choice that is ONLINE_URL, so
        // choosing the online server first keeps the watermark.
        if (clean != serverUrl(context)) editor.remove(KEY_LAST_NOTIFICATION)
        // apply writes to disk in the background; reads in this process see the new values at
        // once.
        editor.apply()
    }

    /**
     * On when never set, so polling is scheduled from the first launch.
     */
    fun notificationsEnabled(context: Context) = prefs(context).getBoolean(KEY_NOTIFICATIONS, true)

    fun setNotificationsEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply()

    /** Newest createdAt seen by the worker; 0 until its first poll. */
    fun lastNotificationAt(context: Context) = prefs(context).getLong(KEY_LAST_NOTIFICATION, 0L)

    fun setLastNotificationAt(context: Context, value: Long) =
        prefs(context).edit().putLong(KEY_LAST_NOTIFICATION, value).apply()
}
