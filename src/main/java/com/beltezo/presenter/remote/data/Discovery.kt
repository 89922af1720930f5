package com.beltezo.presenter.remote.data

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Discovery of Worship Presenter endpoints on the LAN.
 *
 * Sends a UDP probe to [DISCOVERY_PORT] on every directed broadcast address of every up,
 * non-loopback IPv4 interface (plus the global 255.255.255.255) and collects the JSON
 * announcements that come back.
 */
object Discovery {

    /** Fixed UDP port that probes are sent to. */
    const val DISCOVERY_PORT = 43433
    private const val DISCOVERY_MESSAGE = "Get Worship Presenter web endpoint"

    /**
     * Broadcasts a discover probe and collects announcements for [timeoutMs]. Returns a de-duped
     * list keyed on the source IP; a later announcement from the same IP replaces an earlier one.
     */
    suspend fun discover(timeoutMs: Long = 3000L): List<DiscoveredServer> = withContext(Dispatchers.IO) {
        // Insertion order keeps the first-seen position of an IP even when a later announcement
        // replaces its entry.
        val results = linkedMapOf<String, DiscoveredServer>()
        DatagramSocket().use { socket ->
            socket.broadcast = true
            // The short timeout makes receive return at least every 250 ms, so the deadline,
            // cancellation and resend checks run even when nothing arrives.
            socket.soTimeout = 250
            val probe = DISCOVERY_MESSAGE.toByteArray(Charsets.UTF_8)
            val targets = broadcastAddresses()
            val deadline = System.currentTimeMillis() + timeoutMs
            // Starting at 0 makes the first loop pass send the probe at once.
            var nextResendAt = 0L
            // With Java sockets, bytes of a datagram beyond 2048 are dropped, so a longer reply
            // will likely fail to decode.
            val recvBuf = ByteArray(2048)

            while (System.currentTimeMillis() < deadline) {
                coroutineContext.ensureActive()

                // Re-send the probe about once a second until the deadline.
                if (System.currentTimeMillis() >= nextResendAt) {
                    for (target in targets) {
                        // A failed send to one address is ignored so the other targets still get
                        // the probe.
                        runCatching {
                            socket.send(DatagramPacket(probe, probe.size, target, DISCOVERY_PORT))
                        }
                    }
                    nextResendAt = System.currentTimeMillis() + 1000
                }

                val packet = DatagramPacket(recvBuf, recvBuf.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                val text = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                // Replies that aren't a valid announcement, such as a probe's own text, decode to
                // null and are skipped.
                val ann = runCatching { apiJson.decodeFromString(Announcement.serializer(), text) }.getOrNull()
                if (ann != null && ann.type.equals("announce", true)) {
                    val ip = packet.address.hostAddress ?: continue
                    results[ip] = DiscoveredServer(
                        name = ann.name,
                        machineName = ann.machine?.takeIf { it.isNotBlank() },
                        address = ip,
                        port = ann.port,
                        announcedUrl = ann.host,
                    )
                }
            }
        }
        results.values.toList()
    }

    /** Directed broadcast addrs (one per IPv4 iface) + the global limited broadcast. */
    internal fun broadcastAddresses(): List<InetAddress> {
        // The setting -Dpresenter.discovery.address=HOST sends the probe to that host only, e.g.
        // 127.0.0.1 for a presenter on this machine.
        System.getProperty("presenter.discovery.address")?.takeIf { it.isNotBlank() }
            ?.let { return listOf(InetAddress.getByName(it.trim())) }
        val out = mutableListOf<InetAddress>()
        out += InetAddress.getByName("255.255.255.255")
        runCatching {
            // If interfaces can't be listed, only the global broadcast is returned.
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching
            for (iface in ifaces) {
                if (!iface.isUp || iface.isLoopback) continue
                for (ia in iface.interfaceAddresses) {
                    val b = ia.broadcast ?: continue
                    if (ia.address is Inet4Address && b !in out) out += b
                }
            }
        }
        return out
    }
}
