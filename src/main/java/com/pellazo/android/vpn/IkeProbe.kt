/*
 * Finds which address of a VPN host answers IKEv2: each resolved address is sent one
 * IKE_SA_INIT request (RFC 7296) over UDP, and the first that replies with the request's
 * initiator SPI wins.
 */
package com.pellazo.android.vpn

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object IkeProbe {
    private const val WAIT_MS = 1_000L
    private val random = SecureRandom()

    /** The hostAddress of the first address of [host] that answers IKE on [port], else null. */
    suspend fun firstAlive(host: String, port: Int): String? = withContext(Dispatchers.IO) {
        val addresses = runCatching { InetAddress.getAllByName(host) }.getOrNull() ?: return@withContext null
        addresses.firstOrNull { answers(it, port) }?.hostAddress
    }

    private fun answers(address: InetAddress, port: Int): Boolean = runCatching {
        val spi = ByteArray(8).also { random.nextBytes(it) }
        DatagramSocket().use { socket ->
            val request = ikeSaInit(spi)
            socket.send(DatagramPacket(request, request.size, address, port))
            val deadline = System.currentTimeMillis() + WAIT_MS
            val buffer = ByteArray(65_535)
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                socket.soTimeout = left.toInt()
                val reply = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(reply)
                } catch (e: SocketTimeoutException) {
                    break
                }
                // Datagrams of other exchanges are skipped until the wait ends.
                if (reply.length >= 8 && buffer.copyOf(8).contentEquals(spi)) return@use true
            }
            false
        }
    }.getOrDefault(false)

    /** IKE_SA_INIT: header, SA with one IKE proposal (AES-CBC-128, SHA-256, ECP-256), KE and Nonce. */
    private fun ikeSaInit(spi: ByteArray): ByteArray {
        val transforms = listOf(
            transform(1, 12, byteArrayOf(0x80.toByte(), 14, 0, 128.toByte())),
            transform(2, 5),
            transform(3, 12),
            transform(4, 19, last = true),
        )
        val proposalBody = byteArrayOf(1, 1, 0, transforms.size.toByte()) + transforms.reduce(ByteArray::plus)
        val proposal = byteArrayOf(0, 0) + u16(4 + proposalBody.size) + proposalBody
        val sa = payload(34, proposal)

        val generator = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val point = (generator.generateKeyPair().public as ECPublicKey).w
        val ke = payload(40, u16(19) + byteArrayOf(0, 0) + fixed32(point.affineX.toByteArray()) + fixed32(point.affineY.toByteArray()))
        val nonce = payload(0, ByteArray(32).also { random.nextBytes(it) })

        val body = sa + ke + nonce
        val header = ByteArrayOutputStream().apply {
            write(spi)
            write(ByteArray(8))
            write(byteArrayOf(33, 0x20, 34, 0x08))
            write(ByteArray(4))
            write(u32(28 + body.size))
        }.toByteArray()
        return header + body
    }

    private fun transform(type: Int, id: Int, attributes: ByteArray = ByteArray(0), last: Boolean = false): ByteArray =
        byteArrayOf(if (last) 0 else 3, 0) + u16(8 + attributes.size) + byteArrayOf(type.toByte(), 0) + u16(id) + attributes

    /** A generic payload: next payload type, flags, length, then [data]. */
    private fun payload(next: Int, data: ByteArray): ByteArray =
        byteArrayOf(next.toByte(), 0) + u16(4 + data.size) + data

    private fun fixed32(value: ByteArray): ByteArray =
        ByteArray(32).also { out -> value.takeLast(32).toByteArray().let { it.copyInto(out, 32 - it.size) } }

    private fun u16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())

    private fun u32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
}
