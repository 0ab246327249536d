/*
 * Defines what a VPN backend must provide: a suspending connect that takes a VpnProfile and
 * returns a Boolean result, a suspending disconnect, and a StateFlow of ConnState that observers
 * can collect. Implementers supply type, state, localIp and authFailed, and may override kind and
 * isEnabled, which default to "vpn" and true.
 */
package com.pellazo.android.vpn

import de.blinkt.openvpn.core.ConfigParser
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import kotlinx.coroutines.flow.StateFlow

/** Un provider sap crea o conexiune VPN pentru profilul primit si sa expuna starea ei. */
interface VpnConnectionProvider {
    /** Tipul providerului. */
    val type: String

    /** Categoria conexiunii, implicit "vpn". */
    val kind: String
        get() = "vpn"

    /** Daca providerul este activ; implicit true. */
    val isEnabled: Boolean
        get() = true

    /** Starea curenta a conexiunii implementate de acest provider. */
    val state: StateFlow<ConnState>

    /** Adresa IP locala a conexiunii. */
    val localIp: String?

    /** Daca autentificarea a esuat. */
    val authFailed: Boolean

    /** Porneste conexiunea pentru profilul dat si intoarce rezultatul. */
    @Throws(
        ConfigParser.ConfigParseError::class,
        IOException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
    )
    suspend fun connect(profile: VpnProfile): Boolean

    /** Opreste conexiunea pornita de acest provider. */
    suspend fun disconnect()
}
