/*
 * The app's VPN log: each line goes to Android's log under its tag.
 */
package com.pellazo.android.vpn

import android.util.Log

object VpnLogManager {
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }
}
