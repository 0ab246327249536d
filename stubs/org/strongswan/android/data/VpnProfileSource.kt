/*
 * Stand-in for strongSwan's profile store: the engine profiles in one table of the app's SQLite
 * database. Values always go in as parameters.
 */
package org.strongswan.android.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

class VpnProfileSource(context: Context) {
    /**
     * The table is created whole at version 1, and onUpgrade does nothing. strongSwan's own helper
     * is at a later version and migrates older tables.
     */
    private val helper = object : SQLiteOpenHelper(context, "strongswan.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE vpnprofile (_uuid TEXT PRIMARY KEY, name TEXT, gateway TEXT, port INTEGER, " +
                    "vpn_type TEXT, username TEXT, remote_id TEXT, local_id TEXT, certificate TEXT, " +
                    "flags INTEGER, dns_servers TEXT, selected_apps TEXT, selected_apps_handling TEXT)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }
    private var db: SQLiteDatabase? = null

    fun open(): VpnProfileSource = apply { db = helper.writableDatabase }

    fun close() {
        helper.close()
        db = null
    }

    val allVpnProfiles: List<VpnProfile>
        get() = query(null, null)

    fun getVpnProfile(uuid: String): VpnProfile? = query("_uuid = ?", arrayOf(uuid)).firstOrNull()

    fun insertProfile(profile: VpnProfile): VpnProfile = profile.also {
        // insertOrThrow throws when the insert fails, whereas strongSwan's insertProfile returns
        // null.
        db!!.insertOrThrow("vpnprofile", null, values(it))
    }

    fun updateVpnProfile(profile: VpnProfile): Boolean =
        db!!.update("vpnprofile", values(profile), "_uuid = ?", arrayOf(profile.uuid.toString())) > 0

    private fun values(p: VpnProfile) = ContentValues().apply {
        put("_uuid", p.uuid.toString())
        put("name", p.name)
        put("gateway", p.gateway)
        put("port", p.port)
        put("vpn_type", p.vpnType?.name)
        put("username", p.username)
        put("remote_id", p.remoteId)
        put("local_id", p.localId)
        put("certificate", p.certificateAlias)
        put("flags", p.flags)
        put("dns_servers", p.dnsServers)
        put("selected_apps", p.selectedApps.joinToString(" "))
        put("selected_apps_handling", p.selectedAppsHandling.name)
    }

    private fun query(selection: String?, args: Array<String>?): List<VpnProfile> =
        db!!.query("vpnprofile", null, selection, args, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) profile(c) else null }.toList()
        }

    private fun profile(c: Cursor) = VpnProfile().apply {
        fun text(column: String) = c.getString(c.getColumnIndexOrThrow(column))
        uuid = UUID.fromString(text("_uuid"))
        name = text("name")
        gateway = text("gateway")
        port = c.getColumnIndexOrThrow("port").let { if (c.isNull(it)) null else c.getInt(it) }
        vpnType = text("vpn_type")?.let { VpnType.valueOf(it) }
        username = text("username")
        remoteId = text("remote_id")
        localId = text("local_id")
        certificateAlias = text("certificate")
        flags = c.getInt(c.getColumnIndexOrThrow("flags"))
        dnsServers = text("dns_servers")
        selectedApps = text("selected_apps").split(' ').filter { it.isNotEmpty() }.toSortedSet()
        selectedAppsHandling = VpnProfile.SelectedAppsHandling.valueOf(text("selected_apps_handling"))
    }
}
