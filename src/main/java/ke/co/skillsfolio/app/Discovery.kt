package ke.co.skillsfolio.app

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * LAN auto-discovery of running Skillsfolio hosts.
 *
 * Sends a probe to the broadcast addresses and collects self-description replies. A
 * multicast lock is held for the duration of the scan.
 */
object Discovery {

    data class Found(val name: String, val url: String, val address: String, val running: Boolean)

    private const val PORT = 45678
    private val PROBE = "SKILLSFOLIO-DISCOVER-V1".toByteArray()
    private const val REPLY_MAGIC = "SKILLSFOLIO-SERVER-V1"

    /** All broadcast targets: the global broadcast address plus each interface's subnet
     *  broadcast. The system property "discovery.targets" (comma-separated addresses) replaces
     *  them, so that a run or test probes only the machines it names. */
    private fun broadcastTargets(): List<String> {
        System.getProperty("discovery.targets")?.let { return it.split(',').map { t -> t.trim() } }
        val targets = mutableListOf("255.255.255.255")
        try {
            val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            ifaces.filter { it.isUp && !it.isLoopback }.forEach { nif ->
                nif.interfaceAddresses.forEach { ia ->
                    ia.broadcast?.hostAddress?.let { targets.add(it) }
                }
            }
        } catch (_: Throwable) { /* ignore */ }
        // The global address is always first; duplicates from interfaces sharing a subnet are
        // dropped so each target is probed once.
        return targets.distinct()
    }

    suspend fun find(context: Context, timeoutMs: Int = 2500): List<Found> = withContext(Dispatchers.IO) {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = wifi?.createMulticastLock("skillsfolio-discovery")
        lock?.setReferenceCounted(true)
        try { lock?.acquire() } catch (_: Throwable) { /* best effort */ }

        val found = LinkedHashMap<String, Found>()
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket().apply {
                broadcast = true
                soTimeout = 400
            }
            // Probe every target (broadcast address + each interface's subnet broadcast).
            for (target in broadcastTargets()) {
                try {
                    socket.send(DatagramPacket(PROBE, PROBE.size, InetAddress.getByName(target), PORT))
                } catch (_: Throwable) { /* one bad target must not stop the rest */ }
            }
            val deadline = System.currentTimeMillis() + timeoutMs
            val buf = ByteArray(4096)
            // Each receive waits at most 400 ms, so the loop rechecks the deadline at least that
            // often and may overrun it by up to that much.
            while (System.currentTimeMillis() < deadline) {
                val pkt = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(pkt)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                // Replies are keyed by URL, so a host answering on several interfaces or more than
                // once is listed once, with its latest reply winning.
                parse(pkt)?.let { found[it.url] = it }
            }
        } catch (_: Exception) {
            // discovery is best-effort; return whatever was found
        } finally {
            try { socket?.close() } catch (_: Throwable) {}
            // Release runs even when acquire failed; its error is swallowed like the acquire's.
            try { lock?.release() } catch (_: Throwable) {}
        }

        // Running hosts come first, then by case-insensitive name; a reply without "running"
        // counts as running.
        found.values.sortedWith(compareBy({ !it.running }, { it.name.lowercase() }))
    }

    private fun parse(pkt: DatagramPacket): Found? {
        val obj = try {
            // Only the received length is decoded, since the buffer is reused and may hold bytes
            // from a longer earlier reply.
            JSONObject(String(pkt.data, 0, pkt.length))
        } catch (_: Throwable) { return null }
        if (obj.optString("magic") != REPLY_MAGIC) return null
        val port = obj.optInt("port", 80)
        if (port !in 1..65535) return null
        // The URL uses the packet's source address, not anything the reply claims, so it points at
        // the host that answered.
        val addr = pkt.address?.hostAddress ?: return null
        val portPart = if (port == 80) "" else ":$port"
        return Found(
            name = obj.optString("name").ifBlank { addr }.take(60),
            url = "http://$addr$portPart",
            address = addr,
            running = obj.optBoolean("running", true)
        )
    }
}
