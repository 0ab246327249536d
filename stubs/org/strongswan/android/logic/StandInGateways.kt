/*
 * Stand-in for the remote IKEv2 server: a registry of gateways by address or host name, each
 * with the certificate chain it presents (leaf first) and its EAP users with their passwords.
 * The stand-in engine in VpnStateService connects to these.
 */
package org.strongswan.android.logic

import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap

object StandInGateways {
    class Gateway(val chain: List<X509Certificate>, val users: Map<String, String>)

    private val gateways = ConcurrentHashMap<String, Gateway>()

    fun register(address: String, chain: List<X509Certificate>, users: Map<String, String>) {
        gateways[address.lowercase()] = Gateway(chain, users)
    }

    internal fun find(address: String): Gateway? = gateways[address.lowercase()]
}
