/*
 * The user's split tunneling choice, kept in the "AppSettings" preferences beside
 * split_tunnel_enabled and split_mode.
 */
package com.pellazo.android.vpn

import android.content.Context

object SplitTunnel {
    /** The app packages chosen for split tunneling; empty when none. */
    fun packages(context: Context): Set<String> =
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .getStringSet("split_packages", null).orEmpty()
}
