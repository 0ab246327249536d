/*
 * Stand-in for strongSwan's engine (charon) behind its bound state service. connect runs an
 * IKEv2 exchange against the stand-in gateway registered for the profile's gateway: the
 * server's certificate chain is checked against the profile's CA (or the trusted set), its
 * identity against the profile's remote id, then the EAP user and password. Every state change
 * is told to each listener, and each step is written to filesDir/charon.log.
 */
package org.strongswan.android.logic

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import java.io.File
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import javax.security.auth.x500.X500Principal
import org.strongswan.android.data.VpnProfileSource

class VpnStateService : Service() {
    enum class State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    enum class ErrorState { NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, UNREACHABLE }

    fun interface VpnStateListener {
        fun stateChanged()
    }

    inner class LocalBinder : Binder() {
        val service: VpnStateService
            get() = this@VpnStateService
    }

    private val binder = LocalBinder()
    private val listeners = CopyOnWriteArrayList<VpnStateListener>()

    @Volatile
    var state = State.DISABLED
        private set

    @Volatile
    var errorState = ErrorState.NO_ERROR
        private set

    override fun onCreate() {
        running = this
    }

    override fun onDestroy() {
        if (running === this) running = null
    }

    override fun onBind(intent: Intent?): IBinder = binder

    fun registerListener(listener: VpnStateListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: VpnStateListener) {
        listeners.remove(listener)
    }

    /**
     * Starts the profile named by the bundle's "_uuid" with the bundle's "password"; the stand-in
     * always starts from scratch.
     */
    fun connect(bundle: Bundle?, fromScratch: Boolean) {
        val profile = VpnProfileSource(this).open().let { source ->
            try {
                bundle?.getString("_uuid")?.let { source.getVpnProfile(it) }
            } finally {
                source.close()
            }
        } ?: return
        File(filesDir, LOG).writeText("")
        change(State.CONNECTING, ErrorState.NO_ERROR)
        val address = profile.gateway.orEmpty()
        log("initiating IKE_SA ${profile.name} to $address")
        val gateway = StandInGateways.find(address)
            ?: return fail(ErrorState.UNREACHABLE, "giving up after retransmits, peer $address not responding")
        val leaf = gateway.chain.first()
        log("received end entity cert \"${leaf.subjectX500Principal.name}\"")
        if (!verifies(gateway.chain, profile.certificateAlias)) {
            return fail(ErrorState.PEER_AUTH_FAILED, "no trusted certificate found for '${leaf.subjectX500Principal.name}'")
        }
        val remoteId = profile.remoteId ?: address
        if (!names(remoteId, leaf)) {
            return fail(ErrorState.PEER_AUTH_FAILED, "no trusted certificate found for '$remoteId' to verify server")
        }
        log("authentication of '$remoteId' with its certificate successful")
        val password = gateway.users[profile.username]
            ?: return fail(ErrorState.AUTH_FAILED, "received AUTHENTICATION_FAILED notify error")
        log("server requested EAP_MSCHAPV2 authentication")
        if (password != bundle?.getString("password")) {
            return fail(ErrorState.AUTH_FAILED, "EAP method EAP_MSCHAPV2 failed for peer $remoteId")
        }
        log("IKE_SA ${profile.name} established")
        change(State.CONNECTED, ErrorState.NO_ERROR)
    }

    fun disconnect() {
        change(State.DISABLED, ErrorState.NO_ERROR)
    }

    private fun log(line: String) = File(filesDir, LOG).appendText("$line\n")

    private fun fail(error: ErrorState, logLine: String) {
        log(logLine)
        change(State.DISABLED, error)
    }

    private fun change(newState: State, newError: ErrorState) {
        state = newState
        errorState = newError
        listeners.forEach { it.stateChanged() }
    }

    /** PKIX up to the CA under [alias], or with no alias up to any loaded trusted certificate. */
    private fun verifies(chain: List<X509Certificate>, alias: String?): Boolean = runCatching {
        val manager = TrustedCertificateManager.getInstance()
        val anchors = if (alias != null) listOfNotNull(manager.getCACertificateFromAlias(alias))
        else manager.allCACertificates.values.toList()
        val params = PKIXParameters(anchors.map { TrustAnchor(it, null) }.toSet()).apply { isRevocationEnabled = false }
        CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(chain), params)
    }.isSuccess

    /** "%any" names any server; a DN must be the leaf's subject; else one of its DNS names. */
    private fun names(remoteId: String, leaf: X509Certificate): Boolean = when {
        remoteId == "%any" -> true
        remoteId.contains('=') -> runCatching { X500Principal(remoteId) == leaf.subjectX500Principal }.getOrDefault(false)
        else -> leaf.subjectAlternativeNames.orEmpty().any { it[0] == 2 && (it[1] as String).equals(remoteId, ignoreCase = true) }
    }

    companion object {
        private const val LOG = "charon.log"

        /** The service as it runs, for CharonVpnService to drop the tunnel on revocation. */
        @Volatile
        internal var running: VpnStateService? = null
    }
}
