/*
 * Stand-in for strongSwan's VpnService: no VPN device here, only the revocation the system
 * reports when another app takes the VPN.
 */
package org.strongswan.android.logic

import android.net.VpnService

class CharonVpnService : VpnService() {
    override fun onRevoke() {
        revoked = true
        VpnStateService.running?.disconnect()
    }

    companion object {
        /** Set when the system revoked the VPN; StrongSwanProvider reads and clears it. */
        @Volatile
        @JvmStatic
        var revoked = false
    }
}
