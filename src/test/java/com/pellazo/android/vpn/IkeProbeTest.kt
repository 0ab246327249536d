/*
 * Tests IkeProbe.firstAlive against a UDP socket on the loopback address. One test answers the
 * probe from a background thread and expects that address back. The other never reads its socket
 * and expects null. Both pass the loopback address as the host, so resolving it needs no DNS.
 */
package com.pellazo.android.vpn

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IkeProbeTest {
    @Test
    fun firstAliveAnswersTheAddressThatEchoesTheSpi() {
        // Port 0 lets the system pick a free port, which firstAlive then receives as
        // responder.localPort.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { responder ->
            thread {
                // In the IKE header, bytes 0 to 7 are the initiator SPI, byte 16 is the next
                // payload, byte 17 is the version and byte 18 is the exchange type.
                val buffer = ByteArray(2048)
                val request = DatagramPacket(buffer, buffer.size)
                responder.receive(request)
                // Only an IKE_SA_INIT request (exchange type 34) is answered, with its initiator SPI.
                if (buffer[18] == 34.toByte()) {
                    // Echoes the 28-byte header, whose first 8 bytes are the SPI that the probe
                    // compares.
                    responder.send(DatagramPacket(buffer.copyOf(28), 28, request.socketAddress))
                }
            }
            assertEquals(
                InetAddress.getLoopbackAddress().hostAddress,
                runBlocking { IkeProbe.firstAlive(InetAddress.getLoopbackAddress().hostAddress, responder.localPort) },
            )
        }
    }

    @Test
    fun firstAliveIsNullWhenNothingAnswers() {
        // The socket is bound but never read, so the datagram is queued unanswered and firstAlive
        // gives up after its one-second wait.
        val silent = DatagramSocket(0, InetAddress.getLoopbackAddress())
        silent.use {
            assertNull(runBlocking { IkeProbe.firstAlive(InetAddress.getLoopbackAddress().hostAddress, it.localPort) })
        }
    }
}
