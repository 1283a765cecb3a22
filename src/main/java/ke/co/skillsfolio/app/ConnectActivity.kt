package ke.co.skillsfolio.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ke.co.skillsfolio.app.databinding.ActivityConnectBinding
import kotlinx.coroutines.launch

/**
 * Server chooser: the first screen on launch until a server has been
 * chosen, and the screen behind "Switch server". The user can use the
 * online server, connect to a typed address, or tap a server discovered
 * on the local network.
 */
class ConnectActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SWITCH = "switchServer"
    }

    private lateinit var binding: ActivityConnectBinding
    private var found: List<Discovery.Found> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or extra counts as a plain launch.
        val isSwitch = intent?.getBooleanExtra(EXTRA_SWITCH, false) == true

        // A plain launch (not a deliberate switch) goes straight to the
        // app when a server has already been chosen.
        if (ServerStore.hasChosenServer(this) && !isSwitch) {
            openApp()
            return
        }

        binding = ActivityConnectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (isSwitch) setupCancel()

        // Pre-fill the field only with a remembered address, never with
        // the online server's address.
        val saved = ServerStore.serverUrl(this).takeUnless {
            it == ServerStore.ONLINE_URL
        }
        if (saved != null) binding.addressInput.setText(saved)

        binding.findButton.setOnClickListener { search() }

        binding.useOnlineButton.setOnClickListener {
            ServerStore.setServer(this, ServerStore.ONLINE_URL, "Example Online")
            openApp()
        }

        binding.connectButton.setOnClickListener {
            val address = binding.addressInput.text?.toString().orEmpty()
            // A blank address is refused without saving, so the stored server is unchanged.
            if (address.isBlank()) {
                binding.status.text = getString(R.string.enter_address_first)
                return@setOnClickListener
            }
            ServerStore.setServer(this, address, "My institution")
            openApp()
        }

        binding.serverList.setOnItemClickListener { _, _, position, _ ->
            found.getOrNull(position)?.let {
                ServerStore.setServer(this, it.url, it.name)
                openApp()
            }
        }

        search()
    }

    /** Deliberate switch: offer to keep the current server, and let back return to the app. */
    private fun setupCancel() {
        binding.cancelButton.visibility = View.VISIBLE
        binding.cancelButton.text =
            getString(R.string.keep_current_server, ServerStore.serverName(this))
        binding.cancelButton.setOnClickListener { openApp() }
        // Registered with this activity as owner, so the callback is removed with it; back then
        // opens the app instead of leaving it.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = openApp()
        })
    }

    private fun search() {
        // The button stays disabled until the search finishes, so only one search runs at a time
        // from this button.
        binding.findButton.isEnabled = false
        binding.status.text = getString(R.string.looking_for_servers)
        binding.serverList.visibility = View.GONE
        // The launch is tied to lifecycleScope, so a search still running when the activity is
        // destroyed is cancelled and never touches the views.
        lifecycleScope.launch {
            val results = Discovery.find(this@ConnectActivity)
            // found is replaced before the list adapter is rebuilt, so item clicks use this
            // search's results; on an empty result the list stays hidden and found is empty.
            found = results
            binding.findButton.isEnabled = true
            if (results.isEmpty()) {
                binding.status.text = getString(R.string.no_servers_found)
                return@launch
            }
            binding.serverList.adapter = ArrayAdapter(
                this@ConnectActivity,
                android.R.layout.simple_list_item_1,
                results.map { server ->
                    val note = if (server.running) "" else "  (not running)"
                    "${server.name}\n${server.url}$note"
                },
            )
            binding.serverList.visibility = View.VISIBLE
            binding.status.text = resources.getQuantityString(
                R.plurals.servers_found, results.size, results.size,
            )
        }
    }

    private fun openApp() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the chooser from the back stack, so back from MainActivity does not
        // return here.
        finish()
    }
}
