/*
 * Shows the chosen server's web app in a WebView and ties the notification settings to background
 * polling. On create it loads the ServerStore URL plus any "openPath" extra. It then has
 * Notifications create its channels and schedules NotificationWorker when notifications are on. On
 * Android 13 and later it also asks for the notification permission, but only on a fresh start.
 * The menu flips the stored notification preference and schedules or cancels the worker to match.
 * Switching servers hands over to ConnectActivity in switch mode and closes this screen.
 */
package ke.co.skillsfolio.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * The app screen: the chosen server's web app in a WebView, at the path a notification names in
 * its "openPath" extra. The WebView keeps the site, and its session cookie, inside the app.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps links the page opens inside this WebView instead of handing
        // them to a browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(ServerStore.serverUrl(this) + intent.getStringExtra("openPath").orEmpty())

        Notifications.createChannels(this)
        if (ServerStore.notificationsEnabled(this)) NotificationWorker.schedule(this)
        // savedInstanceState is null only on a fresh start, so recreation such as rotation doesn't
        // ask again; the runtime permission exists only from TIRAMISU on.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        menu.findItem(R.id.notifications).isChecked = ServerStore.notificationsEnabled(this)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.switch_server -> {
                startActivity(Intent(this, ConnectActivity::class.java).putExtra(ConnectActivity.EXTRA_SWITCH, true))
                // finish() takes this screen off the back stack, so the chooser replaces it rather
                // than sitting above it.
                finish()
            }
            R.id.notifications -> {
                // The toggle reads the stored value rather than the item's check state.
                val enabled = !ServerStore.notificationsEnabled(this)
                ServerStore.setNotificationsEnabled(this, enabled)
                item.isChecked = enabled
                if (enabled) NotificationWorker.schedule(this) else NotificationWorker.cancel(this)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
