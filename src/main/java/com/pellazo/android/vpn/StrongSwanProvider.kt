/*
 * Connects an IKEv2 tunnel through the bundled strongSwan engine and reports its progress as a
 * shared ConnState flow. connect resolves a server address and a CA, installs the CA in
 * strongSwan's local store, binds VpnStateService once, then tries several server-identity ways.
 * Each way is one attempt: saveProfile rewrites the single engine profile, watch maps engine
 * callbacks onto globalState, and the attempt waits for Connected or Failed. Later ways run only
 * after an attempt fails with the error that way is meant to work around. The winning way is
 * stored per host with a signature of its inputs, so the next connect can try it first.
 */
package com.pellazo.android.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import com.pellazo.android.NetfastPanel
import com.pellazo.android.R
import com.pellazo.android.tr
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.strongswan.android.data.VpnProfileSource
import org.strongswan.android.data.VpnType
import org.strongswan.android.logic.CharonVpnService
import org.strongswan.android.logic.TrustedCertificateManager
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.security.LocalCertificateStore

/**
 * IKEv2 client built on the bundled strongSwan engine (charon), authenticating
 * with EAP using the credentials of the panel-delivered VPN profile.
 */
class StrongSwanProvider(private val context: Context) : VpnConnectionProvider {

    /**
     * Fixed identifier that this provider reports through VpnConnectionProvider.
     */
    override val type = "ikev2"

    companion object {
        /** Below API 30 this engine is always used; otherwise unless another IKEv2 engine is selected. */
        fun isPreferred(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true
            val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            // A missing key reads as "strongswan", so with no saved choice this engine is
            // preferred on every API level.
            return prefs.getString("ikev2_engine", "strongswan") == "strongswan"
        }

        /**
         * At most one listener is registered at a time; watch unregisters this one before adding a
         * new one.
         */
        private var listener: VpnStateService.VpnStateListener? = null
        /**
         * Held in the companion, so every StrongSwanProvider instance reads and writes the same
         * state.
         */
        private val globalState = MutableStateFlow<ConnState>(ConnState.Idle)

        /**
         * Cached after the first successful bind and never cleared, so later connects reuse it
         * without binding again.
         */
        @Volatile
        private var stateService: VpnStateService? = null
        /**
         * Becomes true only after a successful trust-store load; any exception leaves it false, so
         * the next connect tries again.
         */
        @Volatile
        private var leInstalled = false

        /**
         * Bind [VpnStateService] once and keep it for later connects; waits up to
         * five seconds for the binding, returning null if it does not arrive.
         */
        private suspend fun bindStateService(app: Context): VpnStateService? {
            // Once a service is cached, no new binding is made.
            stateService?.let { return it }

            // A flow rather than a plain field, so the suspend caller can await the value set by
            // the callback.
            val holder = MutableStateFlow<VpnStateService?>(null)
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    // A binder that is not a LocalBinder leaves the holder null, and the wait
                    // below then ends in a timeout.
                    holder.value = (binder as? VpnStateService.LocalBinder)?.service
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                }
            }
            // BIND_AUTO_CREATE starts the service if it is not already running.
            app.bindService(Intent(app, VpnStateService::class.java), connection, Context.BIND_AUTO_CREATE)
            // On timeout the binding is dropped and nothing is cached, so the next connect makes a
            // new bind request.
            val bound = withTimeoutOrNull(5_000L) { holder.filterNotNull().first() }
                ?: run { app.unbindService(connection); return null }
            stateService = bound
            return bound
        }

        /**
         * Ask the VPN service to drop the strongSwan tunnel (engine tear-down).
         */
        fun stopService(context: Context) {
            // Does nothing when the state service has never been bound.
            stateService?.disconnect()
        }

        /** Disconnect and wait up to three seconds for the engine to become idle. */
        private suspend fun resetAttempt(service: VpnStateService) {
            // Polls every 100 ms, at most about 30 checks; after the timeout the caller goes on
            // even if the engine is not yet DISABLED.
            service.disconnect()
            withTimeoutOrNull(3_000L) {
                while (service.state != VpnStateService.State.DISABLED) delay(100)
            }
        }

        /**
         * True when the attempt died before charon started the EAP exchange:
         * the server identity was rejected, or authentication failed without any
         * EAP exchange in the charon log.
         */
        private fun failedBeforeEap(service: VpnStateService, provider: StrongSwanProvider, context: Context): Boolean {
            // Reads the error left by the last attempt, so it has to be called before resetAttempt
            // clears the engine.
            return when (service.errorState) {
                VpnStateService.ErrorState.PEER_AUTH_FAILED -> true
                // AUTH_FAILED alone is ambiguous: if the log shows an EAP exchange, the
                // credentials were rejected and a different server identity would not help.
                VpnStateService.ErrorState.AUTH_FAILED -> !provider.eapStarted(context)
                else -> false
            }
        }

        /** One attempt in a remembered way. */
        private suspend fun attemptWay(
            subject: String?,
            p: VpnProfile,
            ca: X509Certificate?,
            caAlias: String?,
            provider: StrongSwanProvider,
            service: VpnStateService,
            context: Context,
            username: String,
            serverIp: String,
            password: String,
            way: String,
        ): Boolean = when (way) {
            // Each branch repeats the remote id and CA choice that connect uses for that way on a
            // fresh run, so a remembered way rebuilds the same profile.
            WAY_PANEL_CA_DN ->
                attempt(ca, caAlias, provider, service, context, p, username, serverIp, password, subject)
            WAY_SERVER_CERT_FQDN ->
                attempt(ca, caAlias, provider, service, context, p, username, serverIp, password, p.host, null, null)
            // Passing null for pinCa and pinAlias saves the profile with no CA alias, as in
            // connect's server-certificate fallbacks.
            WAY_SERVER_CERT_DN ->
                attempt(ca, caAlias, provider, service, context, p, username, serverIp, password, "CN=${p.host}", null, null)
            // WAY_PINNED_CA: the resolved CA with no fixed server identity.
            else ->
                attempt(ca, caAlias, provider, service, context, p, username, serverIp, password, null)
        }

        /**
         * Save the profile with the given server identity and CA, start the
         * engine and wait up to 30 seconds for it to connect or fail.
         */
        private suspend fun attempt(
            ca: X509Certificate?,
            caAlias: String?,
            provider: StrongSwanProvider,
            service: VpnStateService,
            context: Context,
            p: VpnProfile,
            username: String,
            serverIp: String,
            password: String,
            remoteId: String?,
            pinCa: X509Certificate? = ca,
            pinAlias: String? = caAlias,
        ): Boolean {
            // saveProfile opens strongSwan's profile database, so it runs on the IO dispatcher.
            val uuid = withContext(Dispatchers.IO) {
                provider.saveProfile(context, p, username, pinAlias, pinCa, serverIp, remoteId)
            }
            // Clears a Failed left by an earlier attempt; without this the wait below could end at
            // once on the stale value.
            globalState.value = ConnState.Connecting
            // The listener is registered before connect so that no early state change is missed.
            provider.watch(service)
            val extras = Bundle().apply {
                // The engine finds the saved profile by this UUID; the password travels only in
                // these extras and is not written to the profile.
                putString("_uuid", uuid)
                putString("password", password)
            }
            service.connect(extras, true)
            // Resolves to true only on Connected; Failed gives false, and no result within 30
            // seconds also counts as failure.
            return withTimeoutOrNull(30_000L) {
                globalState.first { it == ConnState.Connected || it == ConnState.Failed } == ConnState.Connected
            } ?: false
        }

        /** Preference key under which the winning way for a host is remembered. */
        private fun wayPrefKey(host: String): String = "ikev2_way_${host.trim().lowercase()}"

        /**
         * Identifies the inputs a remembered way depends on: a SHA-256 prefix of
         * the CA certificate and the panel's remote id.
         */
        private fun waySignature(cert: X509Certificate?, panelRemoteId: String?): String {
            // Example: the 12 leading digest bytes give 24 hex characters, so a CA with no panel
            // remote id yields "<24 hex>|"; with no CA the prefix is "none".
            val certFingerprint = cert?.let {
                MessageDigest.getInstance("SHA-256").digest(it.encoded)
                    .take(12).joinToString("") { b -> "%02x".format(b) }
            } ?: "none"
            return "$certFingerprint|${panelRemoteId?.trim().orEmpty()}"
        }

        /**
         * Stored values have the form "way|signature", and the signature itself contains a '|'.
         * substringAfter splits at the first bar only, so the whole signature is compared.
         */
        private fun rememberedWay(app: Context, key: String, sig: String): String? {
            // Any preference read error is treated the same as nothing remembered.
            val stored = runCatching {
                app.getSharedPreferences(WAY_PREFS, Context.MODE_PRIVATE).getString(key, null)
            }.getOrNull() ?: return null
            val way = stored.substringBefore('|')
            return way.takeIf { it in WAYS && stored.substringAfter('|') == sig }
        }

        /**
         * Write errors are swallowed; a failure only means the next connect starts from attempt 1.
         */
        private fun rememberWay(app: Context, key: String, way: String, sig: String) {
            runCatching {
                app.getSharedPreferences(WAY_PREFS, Context.MODE_PRIVATE)
                    .edit().putString(key, "$way|$sig").apply()
            }
        }

        private fun forgetWay(app: Context, key: String) {
            runCatching {
                app.getSharedPreferences(WAY_PREFS, Context.MODE_PRIVATE).edit().remove(key).apply()
            }
        }

        private const val WAY_PREFS = "ikev2_ways"
        private const val WAY_PINNED_CA = "PINNED_CA"
        private const val WAY_PANEL_CA_DN = "PANEL_CA_DN"
        private const val WAY_SERVER_CERT_FQDN = "SERVER_CERT_FQDN"
        private const val WAY_SERVER_CERT_DN = "SERVER_CERT_DN"
        /**
         * Stored way names outside this set are ignored by rememberedWay.
         */
        private val WAYS = setOf(WAY_PINNED_CA, WAY_PANEL_CA_DN, WAY_SERVER_CERT_FQDN, WAY_SERVER_CERT_DN)
    }

    /**
     * All instances expose the same companion flow.
     */
    override val state: StateFlow<ConnState> = globalState.asStateFlow()

    /**
     * Reset at every connect and set only when the final attempt ended with AUTH_FAILED.
     */
    override var authFailed: Boolean = false
        private set
    override var localIp: String? = null
        private set

    override suspend fun connect(profile: VpnProfile): Boolean {
        // A blank or missing username or password throws before any state is changed.
        val username = profile.username?.takeIf { it.isNotBlank() }
            ?: error(tr("نام کاربری IKEv2 خالی است", "IKEv2 username is empty"))
        val password = profile.password?.takeIf { it.isNotBlank() }
            ?: error(tr("رمز عبور IKEv2 خالی است", "IKEv2 password is empty"))
        val app = context.applicationContext
        authFailed = false
        // Cleared so the listener in watch reports only a revocation that happens during this
        // connect.
        CharonVpnService.revoked = false
        globalState.value = ConnState.Connecting
        VpnLogManager.log("IKEv2/strongSwan", "Connecting to ${profile.host}")

        // Use the first server address that answers IKE, else the host itself.
        val port = profile.port.let { if (it in 1..65535) it else 500 }
        // The probe uses the profile port, or 500 when it is outside 1..65535. If no address
        // answers, serverIp stays the host name, which panelCaInPlay below depends on.
        val serverIp = IkeProbe.firstAlive(profile.host, port) ?: profile.host
        if (serverIp != profile.host) VpnLogManager.log("IKEv2/strongSwan", "server IP: $serverIp")

        // The CA the server certificate must chain to, installed into strongSwan's local store.
        val ca = withContext(Dispatchers.IO) {
            // The intermediates go in first, so the trust-store load in installCa already includes
            // them.
            ensureLeIntermediates(app)
            loadCa(app, profile)
        }

        // Null when there is no CA or the store gives it no alias; the profile is then saved
        // without a certificate alias.
        val caAlias = withContext(Dispatchers.IO) { installCa(ca) }

        // If the state service cannot be bound, the state becomes Failed and connect throws
        // instead of returning false.
        val service = bindStateService(app) ?: run {
            globalState.value = ConnState.Failed
            error("strongSwan state service unavailable")
        }

        val subject = ca?.subjectX500Principal?.name
        // The CA's subject DN is only tried as server identity for a panel-delivered
        // CA when connecting to the host itself.
        val panelCaInPlay = profile.caCert?.contains("BEGIN CERTIFICATE") == true && serverIp == profile.host && subject != null

        // A combination that connected before (and hasn't changed since) first
        // tries its winning way.
        val prefKey = wayPrefKey(profile.host)
        val signature = waySignature(ca, profile.ikev2RemoteId)
        // A remembered PINNED_CA is dropped because attempt 1 tries it anyway, and PANEL_CA_DN is
        // dropped whenever its preconditions no longer hold.
        val remembered = rememberedWay(app, prefKey, signature)
            ?.takeIf { it != WAY_PINNED_CA && (it != WAY_PANEL_CA_DN || panelCaInPlay) }
        var ok = false
        // Set when an attempt failed after EAP began: the other ways would not help.
        var stoppedOnEapFailure = false
        var winningWay: String? = null

        if (remembered != null) {
            VpnLogManager.log("IKEv2/strongSwan", "trying the way that worked last time: $remembered")
            // If this way succeeds, the full sequence below is skipped.
            ok = attemptWay(subject, profile, ca, caAlias, this, service, app, username, serverIp, password, remembered)
            if (ok) winningWay = remembered
            else if (failedBeforeEap(service, this, app)) {
                // The remembered way failed before EAP: forget it and try all ways.
                VpnLogManager.log(
                    "IKEv2/strongSwan",
                    "remembered way $remembered failed (${service.errorState}, before EAP); trying all ways",
                )
                // Cleared before the retry, so a way that stopped working is not tried first again
                // unless it wins later.
                forgetWay(app, prefKey)
                // The failed attempt must be torn down before the full sequence saves and starts
                // the profile again.
                resetAttempt(service)
            } else stoppedOnEapFailure = true
        }

        // Runs when nothing was remembered, or when the remembered way failed before EAP.
        if (!ok && !stoppedOnEapFailure) {
            // Attempt 1: the resolved CA with no fixed server identity.
            attempt(ca, caAlias, this, service, app, profile, username, serverIp, password, null).let {
                // With remoteId null, saveProfile falls back to the panel remote id, then %any or
                // CN=<host> for a panel PEM, then the CA subject, then the host.
                ok = it; if (it) winningWay = WAY_PINNED_CA
            }

            // The server identity was rejected: with a panel CA, retry with the
            // CA's subject DN as remote id.
            if (!ok && service.errorState == VpnStateService.ErrorState.PEER_AUTH_FAILED && panelCaInPlay) {
                // Example: a panel CA with subject "CN=x" and host h, reached at h itself, retries
                // with remoteId "CN=x".
                VpnLogManager.log("IKEv2/strongSwan", "server identity rejected; retrying with remoteId=$subject")
                resetAttempt(service)
                attempt(ca, caAlias, this, service, app, profile, username, serverIp, password, subject)
                    .let { ok = it; if (it) winningWay = WAY_PANEL_CA_DN }
            }

            // Whether an attempt already ran without a pinned CA or configured identity.
            var publicCertAttempted =
                ca == null && profile.ikev2RemoteId.isNullOrBlank()
            // When there is no CA and no panel remote id, attempt 1 saved no CA alias and, without
            // a PEM, fell back to the host name as remote id. That matches the FQDN way, so the CN
            // retry may follow directly.
            if (!ok && ca != null) {
                // Captured before resetAttempt so the log line shows the error that triggered this
                // retry.
                val err = service.errorState
                // The CA check failed before EAP: retry without a pinned CA, with the host name as identity.
                if (failedBeforeEap(service, this, app)) {
                    VpnLogManager.log("IKEv2/strongSwan", "CA check failed ($err, before EAP); retrying with the server's own certificate as ${profile.host}")
                    resetAttempt(service)
                    // Here the host name is the remote id and there is no pinned CA or alias.
                    attempt(ca, caAlias, this, service, app, profile, username, serverIp, password, profile.host, null, null)
                        .let { ok = it; publicCertAttempted = true; if (it) winningWay = WAY_SERVER_CERT_FQDN }
                }
            }

            // The host name did not match the server identity: retry with CN=<host>.
            if (!ok && publicCertAttempted &&
                service.errorState == VpnStateService.ErrorState.PEER_AUTH_FAILED
            ) {
                // Reached after a host-name attempt that the server rejected as the wrong
                // identity. Example: host h is retried as "CN=h".
                VpnLogManager.log("IKEv2/strongSwan", "server identity is a DN; retrying with remoteId=CN=${profile.host}")
                resetAttempt(service)
                attempt(ca, caAlias, this, service, app, profile, username, serverIp, password, "CN=${profile.host}", null, null)
                    .let { ok = it; if (it) winningWay = WAY_SERVER_CERT_DN }
            }
        }

        // Only a successful connect stores its way, together with the signature of the CA and
        // remote id it used.
        if (ok && winningWay != null) {
            VpnLogManager.log("IKEv2/strongSwan", "connected with way=$winningWay")
            rememberWay(app, prefKey, winningWay, signature)
        }
        VpnLogManager.log("IKEv2/strongSwan", "connect result=$ok state=${globalState.value}")
        if (!ok) {
            // Uses the error of the last attempt made; earlier attempts may have failed
            // differently.
            authFailed = (service.errorState == VpnStateService.ErrorState.AUTH_FAILED)
            // Stops the engine so that a failed attempt does not keep trying in the background.
            service.disconnect()
            globalState.value = ConnState.Failed
        }
        return ok
    }

    override suspend fun disconnect() {
        stopService(context)
        // Set directly rather than waiting for the listener, so the caller sees Disconnected at
        // once.
        globalState.value = ConnState.Disconnected
    }

    /**
     * The CA from the profile's PEM, else the bundled CA for the app's own
     * panel; null when neither applies or the certificate can't be read.
     */
    internal fun loadCa(app: Context, p: VpnProfile): X509Certificate? = runCatching {
        // A caCert without a PEM header is treated as absent.
        val pem = p.caCert?.takeIf { it.contains("BEGIN CERTIFICATE") }
        if (pem != null) {
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(pem.toByteArray())) as X509Certificate
        } else if (NetfastPanel.isOurs()) {
            // The bundled CA is used only when NetfastPanel.isOurs() holds; otherwise there is no
            // CA.
            builtInCa(app)
        } else {
            null
        }
    }.getOrNull()

    /** Whether charon's log shows the EAP exchange began; assumed true if the log can't be read. */
    private fun eapStarted(app: Context): Boolean = runCatching {
        // Reads the whole log each call. A missing file counts as no EAP, while a read error
        // counts as EAP started, so an unclear failure is not retried.
        val log = File(app.filesDir, "charon.log")
        log.exists() && log.readLines().any {
            it.contains("requested EAP_") || it.contains("EAP method") || it.contains("EAP/REQ")
        }
    }.getOrDefault(true)

    /** The CA certificate bundled in the APK, or null if it can't be read. */
    private fun builtInCa(app: Context): X509Certificate? = runCatching {
        // Any read or parse error yields null instead of throwing.
        app.resources.openRawResource(R.raw.ikev2_ca).use { stream ->
            CertificateFactory.getInstance("X.509").generateCertificate(stream) as X509Certificate
        }
    }.getOrNull()

    /**
     * Add the bundled Let's Encrypt intermediates to strongSwan's local store
     * once and load the trust store.
     */
    internal fun ensureLeIntermediates(app: Context) {
        // Skips the resource parse and trust-store reload on later connects in the same process.
        if (leInstalled) return
        try {
            val pem = app.resources.openRawResource(R.raw.le_intermediates)
                .bufferedReader().use { it.readText() }
            val cf = CertificateFactory.getInstance("X.509")
            val store = LocalCertificateStore()
            var added = 0
            // The lazy match takes each PEM block separately, so text between blocks is ignored.
            Regex("-----BEGIN CERTIFICATE-----[\\s\\S]+?-----END CERTIFICATE-----").findAll(pem).forEach { m ->
                val cert = cf.generateCertificate(ByteArrayInputStream(m.value.toByteArray())) as X509Certificate
                // A certificate the store cannot give an alias for is skipped.
                val alias = store.getCertificateAlias(cert) ?: return@forEach
                // Counts only new additions; certificates already in the store are left alone.
                if (store.getCertificate(alias) == null && store.addCertificate(cert)) added++
            }
            // Drop the cached trust set so the next load picks up the new intermediates.
            if (added > 0) TrustedCertificateManager.getInstance().reset()
            // Runs even when nothing was added, so the trust store is loaded before the first
            // attempt.
            TrustedCertificateManager.getInstance().load()
            leInstalled = true
            if (added > 0) {
                VpnLogManager.log("IKEv2/strongSwan", "added $added Let's Encrypt intermediates")
            }
        } catch (t: Throwable) {
            // Failure is only logged; connect goes on, and leInstalled stays false.
            VpnLogManager.log("IKEv2/strongSwan", "Let's Encrypt intermediates not loaded: ${t.message}")
        }
    }

    /** Add the CA to strongSwan's local store and load the trust store; returns its alias. */
    private fun installCa(ca: X509Certificate?): String? {
        // No CA means no alias, and the trust store is left as it is.
        ca ?: return null
        val store = LocalCertificateStore()
        val alias = store.getCertificateAlias(ca) ?: return null
        // Adding and resetting happen only for a new certificate; the returned alias is the same
        // either way.
        if (store.getCertificate(alias) == null) {
            store.addCertificate(ca)
            // Drop the cached trust set so the next load sees the new certificate.
            TrustedCertificateManager.getInstance().reset()
        }
        // Called every time, so the trust store is loaded even when the CA was already present.
        TrustedCertificateManager.getInstance().load()
        return alias
    }

    /** Create/overwrite the single strongSwan IKEv2-EAP profile and return its UUID. */
    internal fun saveProfile(
        app: Context, p: VpnProfile, username: String, caAlias: String?, ca: X509Certificate?,
        gateway: String = p.host,
        remoteIdOverride: String? = null,
    ): String {
        // The profile is found by this name, so each app keeps one engine profile that every
        // attempt overwrites.
        val name = "${app.getString(R.string.app_name)} IKEv2"
        val dataSource = VpnProfileSource(app).apply { open() }
        try {
            // Reusing the existing profile keeps its UUID across attempts.
            val existing = dataSource.allVpnProfiles.firstOrNull { it.name == name }
            val profile = existing ?: org.strongswan.android.data.VpnProfile()
            profile.apply {
                this.name = name
                this.gateway = gateway
                // Port 500 is the default; only set a different one, and clear one that a reused
                // profile still holds.
                this.port = if (p.port in 1..65535 && p.port != 500) p.port else null
                vpnType = VpnType.IKEV2_EAP
                this.username = username
                // Remote id example with no override and no panel remote id: a panel PEM with
                // gateway g and host h gives "CN=h" when g differs from h, or "%any" when they are
                // equal.
                val panelCa = p.caCert?.contains("BEGIN CERTIFICATE") == true
                // Without an override: the panel's remote id, else for a panel CA
                // CN=<host> (when connecting to another address) or %any, else the
                // CA's subject, else the host name.
                remoteId = remoteIdOverride
                    ?: p.ikev2RemoteId?.takeIf { it.isNotBlank() }
                    ?: (if (panelCa) (if (gateway != p.host) "CN=${p.host}" else "%any")
                        else ca?.subjectX500Principal?.name
                            ?: p.host)
                VpnLogManager.log("IKEv2/strongSwan", "server=${p.host} gateway=$gateway panelCa=$panelCa remoteId=$remoteId")
                // Cleared on every save, so an identity left by a reused profile does not carry
                // over.
                localId = null
                // The CA installed in strongSwan's local store, if any.
                certificateAlias = caAlias
                flags = 6
                // The "system" mode gives an empty list, which becomes null here rather than a
                // blank string.
                this.dnsServers = this@StrongSwanProvider.dnsServers(app).joinToString(" ").ifBlank { null }
                // Mirror the user's split tunneling onto the engine's app filter
                // (bypass = exclude the selected apps, otherwise only them).
                val sp = app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                val splitApps = SplitTunnel.packages(app)
                // Split tunneling defaults to enabled, but it applies only when at least one
                // package is selected.
                if (sp.getBoolean("split_tunnel_enabled", true) && splitApps.isNotEmpty()) {
                    selectedApps = splitApps.toSortedSet()
                    // A missing or null split_mode counts as bypass.
                    selectedAppsHandling = if ((sp.getString("split_mode", "bypass") ?: "bypass") == "bypass")
                        org.strongswan.android.data.VpnProfile.SelectedAppsHandling.SELECTED_APPS_EXCLUDE
                    else
                        org.strongswan.android.data.VpnProfile.SelectedAppsHandling.SELECTED_APPS_ONLY
                } else {
                    selectedAppsHandling =
                        org.strongswan.android.data.VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE
                }
            }
            // A reused profile is updated in place; otherwise a new row is inserted.
            if (existing == null) dataSource.insertProfile(profile) else dataSource.updateVpnProfile(profile)
            return profile.uuid.toString()
        } finally {
            // Closed in finally, so the database is released even when saving throws.
            dataSource.close()
        }
    }

    /**
     * The "system" mode gives no servers; any other or missing mode falls through to the last
     * branch.
     */
    private fun dnsServers(app: Context): List<String> =
        when (app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .getString("dns_mode", "cloudflare").orEmpty()) {
            "system" -> emptyList()
            "google" -> listOf("8.8.8.8", "8.8.4.4")
            "adguard_adblock" -> listOf("94.140.14.14", "94.140.15.15")
            "adguard_home" -> listOf("94.140.14.140", "94.140.14.141")
            "shecan" -> listOf("178.22.122.100", "185.51.200.2")
            else -> listOf("1.1.1.1", "1.0.0.1")
        }

    /** Replace the previous state listener with one that maps the engine state onto [globalState]. */
    private fun watch(service: VpnStateService) {
        // The old listener is unregistered from the cached service, which connect binds before any
        // attempt.
        listener?.let { old -> stateService?.unregisterListener(old) }
        // These flags live only inside this listener, so each attempt starts with fresh values.
        var anyError = false
        var attempted = false
        listener = VpnStateService.VpnStateListener {
            VpnLogManager.log(
                "IKEv2/strongSwan",
                "state=${service.state} error=${service.errorState} (was ${globalState.value})",
            )
            // VPN permission revoked by the system: record it for the main UI.
            if (CharonVpnService.revoked && !VpnSystemState.revoked) {
                VpnLogManager.log("IKEv2/strongSwan", "VPN permission revoked by system.")
                VpnSystemState.revoked = true
            }
            // Checked in order: any error wins; CONNECTED clears earlier errors; DISCONNECTING
            // keeps the current value. A teardown after a seen start becomes Failed or
            // Disconnected; otherwise Connecting or Failed is kept, and anything else reads as
            // Disconnected.
            globalState.value = when {
                service.errorState != VpnStateService.ErrorState.NO_ERROR -> { anyError = true; ConnState.Failed }
                service.state == VpnStateService.State.CONNECTED -> { attempted = true; anyError = false; ConnState.Connected }
                service.state == VpnStateService.State.CONNECTING -> { attempted = true; ConnState.Connecting }
                service.state == VpnStateService.State.DISCONNECTING -> globalState.value
                // The end of an attempt this listener saw start.
                attempted -> { attempted = false; if (anyError) ConnState.Failed else ConnState.Disconnected }
                // Otherwise a pending or failed state is kept.
                globalState.value == ConnState.Connecting || globalState.value == ConnState.Failed -> globalState.value
                else -> ConnState.Disconnected
            }
        }
        // Registered on the service passed in; unregistering on the next call uses stateService.
        service.registerListener(listener!!)
    }
}
