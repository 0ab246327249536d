/*
 * Stand-in for strongSwan's engine profile: the fields that StrongSwanProvider saves and the
 * stand-in engine reads.
 */
package org.strongswan.android.data

import java.util.SortedSet
import java.util.UUID

/**
 * Holds only these fields; strongSwan's profile also has MTU, proposals and more.
 */
class VpnProfile {
    enum class SelectedAppsHandling { SELECTED_APPS_DISABLE, SELECTED_APPS_EXCLUDE, SELECTED_APPS_ONLY }

    var name: String? = null
    var gateway: String? = null
    var port: Int? = null
    var vpnType: VpnType? = null
    var username: String? = null
    var remoteId: String? = null
    var localId: String? = null
    var certificateAlias: String? = null
    var flags: Int = 0
    var dnsServers: String? = null
    var selectedApps: SortedSet<String> = sortedSetOf()
    var selectedAppsHandling: SelectedAppsHandling = SelectedAppsHandling.SELECTED_APPS_DISABLE
    var uuid: UUID = UUID.randomUUID()
}
