/*
 * The example: the host app's part under Robolectric, and no more. It binds VpnStateService as
 * Android would, registers the stand-in gateway and the settings from a properties file, and
 * connects through StrongSwanProvider. Run it with
 *   mvn -B test -Dtest=ConnectExample -Dexample=<file>
 * (the README shows an input file). Surefire's plain run leaves it out by its name.
 */
package com.pellazo.android.vpn

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Properties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.strongswan.android.data.VpnProfileSource
import org.strongswan.android.logic.CharonVpnService
import org.strongswan.android.logic.StandInGateways
import org.strongswan.android.logic.VpnStateService

/**
 * Runs under Robolectric, so the application, shared preferences, bindService and the main looper
 * all exist in a plain JVM run, and StrongSwanProvider meets them as it would on a device.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectExample {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // The component's own log lines (VpnLogManager) are printed too.
        ShadowLog.stream = System.out
        // The input is a Java properties file. Without the -Dexample system property, the run
        // stops at once with an error that names the flag.
        val input = Properties().apply {
            File(System.getProperty("example") ?: error("give the input file: -Dexample=<file>")).reader().use { load(it) }
        }
        // A key that is missing and a value that is blank after trimming both give null, so
        // "port=" falls back to 500 just as a missing port does.
        fun value(key: String) = input.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }

        val settings = app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
        // Each "AppSettings." key becomes a preference of the same name without the prefix. For
        // example, "AppSettings.split_packages=org.a, ,org.b" stores the set {org.a, org.b}. Names
        // other than the two boolean and set keys are stored as strings, and null stays null.
        input.stringPropertyNames().filter { it.startsWith("AppSettings.") }.forEach { key ->
            val name = key.removePrefix("AppSettings.")
            when (name) {
                "split_tunnel_enabled" -> settings.putBoolean(name, value(key).toBoolean())
                "split_packages" -> settings.putStringSet(name, value(key).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet())
                else -> settings.putString(name, value(key))
            }
        }
        // commit writes synchronously, so the preferences are in place before the provider or
        // isPreferred reads them.
        settings.commit()

        val host = value("host") ?: error("host is required")
        // gateway.chain names a file holding one or more X.509 certificates, which are read in
        // file order as the gateway's chain.
        val chain = value("gateway.chain")?.let { file ->
            File(file).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificates(it) }
                .map { it as X509Certificate }
        }
        if (chain != null) {
            // gateway.users is a comma list of name:password pairs, and entries without ':' are
            // dropped. For example, "alice:secret,bob" keeps only alice.
            val users = value("gateway.users").orEmpty().split(',').filter { ':' in it }
                .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
            // The gateway is registered under gateway.address when one is given, else under the
            // profile's host.
            StandInGateways.register(value("gateway.address") ?: host, chain, users)
        }
        // The port defaults to 500, and caCert names a file whose text is passed on as PEM.
        val profile = VpnProfile(
            host, value("port")?.toInt() ?: 500, value("username"), value("password"),
            value("caCert")?.let { File(it).readText() }, value("ikev2RemoteId"),
        )

        // The engine's service, set up by Robolectric and handed to bindService as Android would.
        val service = Robolectric.buildService(VpnStateService::class.java).create().get()
        // From here on, app.bindService for the VpnStateService component hands out this service's
        // binder, so the provider and the listener below share one engine.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnStateService::class.java), service.onBind(null),
        )
        // Prints the engine's own state and error on every change it reports, next to the
        // provider's state lines.
        service.registerListener { println("engine: state=${service.state} error=${service.errorState}") }
        val provider = StrongSwanProvider(app)

        // Probes before connecting, so the output shows which address answered IKE, or null, ahead
        // of the engine's attempts.
        println("probe: ${runBlocking { IkeProbe.firstAlive(profile.host, profile.port) }}")
        // Connects, disconnects and connects again, so the output shows both the state after a
        // disconnect and a second connect through the same provider.
        connect(provider, profile)
        runBlocking { provider.disconnect() }
        println("after disconnect: state=${provider.state.value} engine=${service.state}")
        connect(provider, profile)

        // A separate CharonVpnService receives the revocation. The next line shows whether
        // VpnSystemState.revoked was set and what state the provider ended in.
        Robolectric.buildService(CharonVpnService::class.java).create().get().onRevoke()
        println("after revoke: VpnSystemState.revoked=${VpnSystemState.revoked} state=${provider.state.value}")
        println("isPreferred: ${StrongSwanProvider.isPreferred(app)}")
    }

    /** Runs connect off the main thread while the main looper runs, then prints what it left. */
    private fun connect(provider: StrongSwanProvider, profile: VpnProfile) {
        println("connect to ${profile.host}")
        // connect runs on Dispatchers.IO while this thread drives the main looper, because
        // Robolectric runs work posted there, such as the service binding, only when idle() is
        // called.
        val result = CoroutineScope(Dispatchers.IO).async { provider.connect(profile) }
        var last: ConnState? = null
        // Polls every 5 ms. Each state is printed only when it differs from the last one seen, so
        // a state that holds across polls is printed once.
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            provider.state.value.let { if (it != last) { println("state: $it"); last = it } }
            Thread.sleep(5)
        }
        // await rethrows whatever connect threw, and runCatching turns that into a printed line so
        // the run goes on to the disconnect and revoke steps.
        runCatching { runBlocking { result.await() } }
            .onSuccess { println("result: $it state=${provider.state.value} authFailed=${provider.authFailed}") }
            .onFailure { println("connect threw: ${it.message}") }
        println("ikev2_ways: ${app.getSharedPreferences("ikev2_ways", Context.MODE_PRIVATE).all}")
        // Lists every engine profile stored so far. close is called inside run, after the listing.
        VpnProfileSource(app).open().run {
            allVpnProfiles.forEach {
                println(
                    "engine profile: gateway=${it.gateway} remoteId=${it.remoteId} certificateAlias=${it.certificateAlias} " +
                        "dnsServers=${it.dnsServers} selectedApps=${it.selectedApps} selectedAppsHandling=${it.selectedAppsHandling}",
                )
            }
            close()
        }
        // charon.log in the app's files directory is printed only when it exists.
        File(app.filesDir, "charon.log").takeIf { it.exists() }?.let { println("charon.log:\n${it.readText()}") }
    }
}
