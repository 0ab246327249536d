/*
 * The panel-delivered VPN profile that a provider connects with.
 */
package com.pellazo.android.vpn

data class VpnProfile(
    val host: String,
    val port: Int,
    val username: String?,
    val password: String?,
    /** The server's CA as PEM text, when the panel gives one. */
    val caCert: String?,
    /** The server identity the panel names for IKEv2, if any. */
    val ikev2RemoteId: String?,
)
