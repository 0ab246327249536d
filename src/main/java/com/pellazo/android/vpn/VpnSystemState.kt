/*
 * Process-wide VPN state that the app's UI reads.
 */
package com.pellazo.android.vpn

object VpnSystemState {
    /** Set when the system revoked the VPN, for instance because another app took it. */
    @Volatile
    var revoked: Boolean = false
}
