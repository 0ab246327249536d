/*
 * Tests StrongSwanProvider against the engine's VpnStateService under Robolectric. Each test
 * starts from reset process-wide state, with a bound service, a new provider and a gateway for
 * HOST that presents pinned.pem and accepts alice with password secret. connect runs on
 * Dispatchers.IO while the test thread idles the main looper, which delivers the binding. Results
 * are read from the provider's state flow, the engine's state, the single stored engine profile,
 * the "ikev2_ways" preferences and the "IKEv2/strongSwan" log, where each line that starts with
 * "server=" counts as one attempt. The remaining tests call loadCa, ensureLeIntermediates,
 * saveProfile and isPreferred directly.
 */
package com.pellazo.android.vpn

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Looper
import com.pellazo.android.NetfastPanel
import com.pellazo.android.R
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.strongswan.android.data.VpnProfile.SelectedAppsHandling
import org.strongswan.android.data.VpnProfileSource
import org.strongswan.android.logic.CharonVpnService
import org.strongswan.android.logic.StandInGateways
import org.strongswan.android.logic.TrustedCertificateManager
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.security.LocalCertificateStore

@RunWith(RobolectricTestRunner::class)
class StrongSwanProviderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var service: VpnStateService
    private lateinit var provider: StrongSwanProvider
    private lateinit var panelCa: String

    @Before
    fun setUp() {
        // Static state left in the JVM by an earlier test is cleared before this test's service
        // and provider exist.
        freshProcess()
        service = Robolectric.buildService(VpnStateService::class.java).create().get()
        // bindService for the VpnStateService component now returns this service's binder, so
        // assertions on service.state see the engine the provider drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnStateService::class.java), service.onBind(null),
        )
        provider = StrongSwanProvider(app)
        // The bundled CA as PEM text, which profile() passes as the default ca.
        panelCa = app.resources.openRawResource(R.raw.ikev2_ca).bufferedReader().use { it.readText() }
        // Every test starts with this gateway, and a test that calls gateway() again replaces it
        // under the same HOST.
        gateway("pinned.pem")
    }

    // connect and its server-identity ways.

    @Test
    fun connectsWithTheProfileCa() {
        assertTrue(connect(profile()))
        assertEquals(ConnState.Connected, provider.state.value)
        // With the profile's CA the first way already succeeds, and the remote id stays "%any"
        // because the pinned certificate alias identifies the server.
        assertEquals("PINNED_CA", rememberedWay())
        val saved = savedProfile()
        assertEquals("%any", saved.remoteId)
        assertNotNull(saved.certificateAlias)
    }

    @Test
    fun panelCaSubjectIsTriedWhenTheServerIdentityIsRejected() {
        gateway("panel_dn.pem")
        // The remote id "wrong.pellazo.test" does not match panel_dn.pem, so success has to come
        // from naming the panel CA's subject DN.
        assertTrue(connect(profile(remoteId = "wrong.pellazo.test")))
        assertEquals("PANEL_CA_DN", rememberedWay())
        assertEquals("CN=Pellazo Panel CA,O=Pellazo", savedProfile().remoteId)
    }

    @Test
    fun serverCertificateFromAnotherTrustedCaIsNamedByTheHost() {
        // The other CA becomes trusted only through the local store, so the saved profile carries
        // no certificate alias and names the server by its host.
        trustOtherCa()
        gateway("other_fqdn.pem")
        assertTrue(connect(profile()))
        assertEquals("SERVER_CERT_FQDN", rememberedWay())
        val saved = savedProfile()
        assertEquals(HOST, saved.remoteId)
        assertNull(saved.certificateAlias)
    }

    @Test
    fun serverIdentityThatIsOnlyACommonNameIsTriedAsDn() {
        trustOtherCa()
        // other_dn.pem is expected to be matched only when "CN=" is put before the host.
        gateway("other_dn.pem")
        assertTrue(connect(profile()))
        assertEquals("SERVER_CERT_DN", rememberedWay())
        assertEquals("CN=$HOST", savedProfile().remoteId)
    }

    @Test
    fun rememberedWayIsTriedFirstAndForgottenWhenItFailsBeforeEap() {
        gateway("panel_dn.pem")
        assertTrue(connect(profile(remoteId = "wrong.pellazo.test")))
        ShadowLog.clear()
        // The second connect is expected to start with the stored way and to need exactly one
        // attempt.
        assertTrue(connect(profile(remoteId = "wrong.pellazo.test")))
        assertTrue(logged("trying the way that worked last time: PANEL_CA_DN"))
        assertEquals(1, attempts())

        // The server now refuses the user before EAP: the way is forgotten and every way runs.
        gateway("panel_dn.pem", users = emptyMap())
        ShadowLog.clear()
        assertFalse(connect(profile(remoteId = "wrong.pellazo.test")))
        assertTrue(logged("remembered way PANEL_CA_DN failed (AUTH_FAILED, before EAP)"))
        assertEquals(5, attempts())
        assertNull(rememberedWay())
        assertEquals(ConnState.Failed, provider.state.value)
    }

    @Test
    fun wrongPasswordAfterEapStopsTheSequence() {
        // A wrong password after EAP ends the sequence after one attempt, with authFailed set and
        // the engine left DISABLED.
        assertFalse(connect(profile(password = "wrong")))
        assertTrue(provider.authFailed)
        assertEquals(1, attempts())
        assertEquals(ConnState.Failed, provider.state.value)
        assertEquals(VpnStateService.State.DISABLED, service.state)
    }

    @Test
    fun unknownUserBeforeEapGoesOnToTheServerCertificateWays() {
        // An unknown user fails before EAP, so two attempts are expected. The last profile saved
        // names HOST and has no alias.
        assertFalse(connect(profile(username = "mallory")))
        assertTrue(provider.authFailed)
        assertEquals(2, attempts())
        val saved = savedProfile()
        assertEquals(HOST, saved.remoteId)
        assertNull(saved.certificateAlias)
    }

    @Test
    fun unreachableGatewayFails() {
        // No gateway is registered for this host, so connect fails without setting authFailed.
        assertFalse(connect(profile(host = "down.pellazo.test")))
        assertFalse(provider.authFailed)
        assertEquals(ConnState.Failed, provider.state.value)
    }

    @Test
    fun blankCredentialsThrowWithTheirMessage() {
        // A username of one space counts as empty too. Both checks throw before any attempt, so
        // the state stays Idle. The exceptions reach runCatching because await rethrows them.
        assertEquals("IKEv2 username is empty", runCatching { connect(profile(username = " ")) }.exceptionOrNull()?.message)
        assertEquals("IKEv2 password is empty", runCatching { connect(profile(password = null)) }.exceptionOrNull()?.message)
        assertEquals(ConnState.Idle, provider.state.value)
    }

    // disconnect and stopService.

    @Test
    fun disconnectAndStopServiceDropTheTunnel() {
        assertTrue(connect(profile()))
        // Both disconnect and the static stopService are expected to leave the engine DISABLED and
        // the provider Disconnected.
        runBlocking { provider.disconnect() }
        assertEquals(VpnStateService.State.DISABLED, service.state)
        assertEquals(ConnState.Disconnected, provider.state.value)

        assertTrue(connect(profile()))
        StrongSwanProvider.stopService(app)
        assertEquals(VpnStateService.State.DISABLED, service.state)
        assertEquals(ConnState.Disconnected, provider.state.value)
    }

    // isPreferred.

    @Test
    fun preferredBelowApi30OrWhenChosen() {
        val settings = app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // With no ikev2_engine setting at Robolectric's default SDK, the provider is preferred.
        assertTrue(StrongSwanProvider.isPreferred(app))
        settings.edit().putString("ikev2_engine", "native").commit()
        assertFalse(StrongSwanProvider.isPreferred(app))
        // Below API 30 the provider is preferred again, even though "native" is still chosen.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        assertTrue(StrongSwanProvider.isPreferred(app))
    }

    // The CA and the Let's Encrypt intermediates.

    @Test
    fun loadCaTakesTheProfilePemElseTheBundledCaForOwnPanels() {
        val other = cert("other_ca.pem")
        val pem = javaClass.getResource("/certs/other_ca.pem")!!.readText()
        // A PEM in the profile wins. Without one the bundled panel CA is used, and only while
        // NetfastPanel.ours is true.
        assertEquals(other, provider.loadCa(app, profile(ca = pem)))
        assertEquals("CN=Pellazo Panel CA,O=Pellazo", provider.loadCa(app, profile(ca = null))?.subjectX500Principal?.name)
        NetfastPanel.ours = false
        assertNull(provider.loadCa(app, profile(ca = null)))
    }

    @Test
    fun letsEncryptCertificatesAreAddedOnce() {
        provider.ensureLeIntermediates(app)
        val added = localCertificates()
        assertEquals(2, added.size)
        assertTrue(TrustedCertificateManager.getInstance().allCACertificates.keys.containsAll(added.keys))
        // The local store is emptied before the second call. Nothing is added back, which shows
        // the second call skips the work.
        added.clear()
        provider.ensureLeIntermediates(app)
        assertTrue(localCertificates().isEmpty())
    }

    // saveProfile.

    @Test
    fun savedRemoteIdFollowsItsChain() {
        val ca = cert("other_ca.pem")
        // Saves once and reads back the single stored remote id. The default gateway is HOST and
        // the default CA is other_ca.pem.
        fun remoteId(p: VpnProfile, gateway: String = HOST, caCert: X509Certificate? = ca, override: String? = null): String? {
            provider.saveProfile(app, p, "alice", null, caCert, gateway, override)
            return savedProfile().remoteId
        }
        // The traced cases are: the profile's own remote id wins; an IP gateway gives "CN=" plus
        // the host; a PEM CA gives "%any"; a CA given without a PEM gives that CA's subject DN; no
        // CA at all gives the host; and an override beats the profile's remote id.
        assertEquals("gw.pellazo.test", remoteId(profile(remoteId = "gw.pellazo.test")))
        assertEquals("CN=$HOST", remoteId(profile(), gateway = "127.0.0.1"))
        assertEquals("%any", remoteId(profile()))
        assertEquals("CN=Other Root CA,O=Other Trust", remoteId(profile(ca = null)))
        assertEquals(HOST, remoteId(profile(ca = null), caCert = null))
        assertEquals("CN=x", remoteId(profile(remoteId = "gw.pellazo.test"), override = "CN=x"))
    }

    @Test
    fun savedPortReturnsToTheDefault() {
        // A non-default port is stored, and saving again with 500 stores null rather than 500.
        provider.saveProfile(app, profile().copy(port = 4500), "alice", null, null)
        assertEquals(4500, savedProfile().port)
        provider.saveProfile(app, profile(), "alice", null, null)
        assertNull(savedProfile().port)
    }

    @Test
    fun savedDnsAndSplitTunnelFollowTheSettings() {
        val settings = app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        settings.edit().putStringSet("split_packages", setOf("org.b", "org.a")).commit()
        provider.saveProfile(app, profile(), "alice", null, null)
        var saved = savedProfile()
        assertEquals("1.1.1.1 1.0.0.1", saved.dnsServers)
        assertEquals(listOf("org.a", "org.b"), saved.selectedApps.toList())
        assertEquals(SelectedAppsHandling.SELECTED_APPS_EXCLUDE, saved.selectedAppsHandling)

        // dns_mode "system" stores no DNS servers, and split_mode "only" switches to
        // SELECTED_APPS_ONLY.
        settings.edit().putString("dns_mode", "system").putString("split_mode", "only").commit()
        provider.saveProfile(app, profile(), "alice", null, null)
        saved = savedProfile()
        assertNull(saved.dnsServers)
        assertEquals(SelectedAppsHandling.SELECTED_APPS_ONLY, saved.selectedAppsHandling)

        // Turning split tunneling off gives DISABLE whatever split_mode holds.
        settings.edit().putBoolean("split_tunnel_enabled", false).commit()
        provider.saveProfile(app, profile(), "alice", null, null)
        assertEquals(SelectedAppsHandling.SELECTED_APPS_DISABLE, savedProfile().selectedAppsHandling)
    }

    // Revocation.

    @Test
    fun revocationBySystemIsRecorded() {
        assertTrue(connect(profile()))
        // A separate CharonVpnService instance delivers the revocation, which is expected to reach
        // both VpnSystemState and the provider's state.
        Robolectric.buildService(CharonVpnService::class.java).create().get().onRevoke()
        assertTrue(VpnSystemState.revoked)
        assertEquals(ConnState.Disconnected, provider.state.value)
    }

    /**
     * Every profile uses port 500. ca defaults to the bundled panel CA, and remoteId defaults to
     * none.
     */
    private fun profile(
        host: String = HOST,
        username: String? = "alice",
        password: String? = "secret",
        ca: String? = panelCa,
        remoteId: String? = null,
    ) = VpnProfile(host, 500, username, password, ca, remoteId)

    /** Runs connect off the main thread, as the app does, while the main looper delivers the binding. */
    private fun connect(profile: VpnProfile): Boolean {
        // Runs on Dispatchers.IO because the binding is delivered only when the test thread idles
        // the main looper. The loop polls every 5 ms until connect returns.
        val result = CoroutineScope(Dispatchers.IO).async { provider.connect(profile) }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // await rethrows what connect threw, which blankCredentialsThrowWithTheirMessage relies
        // on.
        return runBlocking { result.await() }
    }

    /**
     * Certificates are read from the test resources under /certs.
     */
    private fun cert(name: String) = javaClass.getResourceAsStream("/certs/$name")!!.use {
        CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
    }

    private fun gateway(chain: String, users: Map<String, String> = mapOf("alice" to "secret")) =
        StandInGateways.register(HOST, listOf(cert(chain)), users)

    /**
     * The trust manager is reset after the local store changes, as freshProcess does.
     */
    private fun trustOtherCa() {
        LocalCertificateStore().addCertificate(cert("other_ca.pem"))
        TrustedCertificateManager.getInstance().reset()
    }

    /**
     * single() fails unless exactly one engine profile is stored, so repeated saves in one test
     * must update that profile rather than add another.
     */
    private fun savedProfile() = VpnProfileSource(app).open().run { allVpnProfiles.single().also { close() } }

    /**
     * The stored value for key "ikev2_way_" plus the host holds the way's name before '|'.
     */
    private fun rememberedWay() = app.getSharedPreferences("ikev2_ways", Context.MODE_PRIVATE)
        .getString("ikev2_way_$HOST", null)?.substringBefore('|')

    private fun messages() = ShadowLog.getLogsForTag("IKEv2/strongSwan").map { it.msg }

    private fun logged(text: String) = messages().any { it.contains(text) }

    /**
     * Each log line that starts with "server=" is taken as one connection attempt.
     */
    private fun attempts() = messages().count { it.startsWith("server=") }

    @Suppress("UNCHECKED_CAST")
    private fun localCertificates() = ReflectionHelpers.getStaticField<Any>(LocalCertificateStore::class.java, "certificates")
        as MutableMap<String, X509Certificate>

    /** What a new process starts with: the provider's and the engine's process-wide state. */
    private fun freshProcess() {
        // Each name must match a static field on StrongSwanProvider, because ReflectionHelpers
        // throws on a missing field.
        val statics = StrongSwanProvider::class.java
        ReflectionHelpers.setStaticField(statics, "stateService", null)
        ReflectionHelpers.setStaticField(statics, "listener", null)
        ReflectionHelpers.setStaticField(statics, "leInstalled", false)
        // globalState is reset through its value, and the flow object itself is kept.
        ReflectionHelpers.getStaticField<MutableStateFlow<ConnState>>(statics, "globalState").value = ConnState.Idle
        localCertificates().clear()
        TrustedCertificateManager.getInstance().reset()
        // Both revocation flags are cleared, because revocationBySystemIsRecorded sets them for
        // the rest of the JVM.
        CharonVpnService.revoked = false
        VpnSystemState.revoked = false
        NetfastPanel.ours = true
    }

    private companion object {
        const val HOST = "vpn.pellazo.test"
    }
}
