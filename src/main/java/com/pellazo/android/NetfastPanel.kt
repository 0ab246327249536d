/*
 * Whether the VPN profiles in use come from the app's own panel, whose CA is bundled as
 * R.raw.ikev2_ca. The app clears the flag when its profiles come from elsewhere.
 */
package com.pellazo.android

object NetfastPanel {
    /** True unless the app has said its profiles come from another panel. */
    @Volatile
    var ours: Boolean = true

    fun isOurs(): Boolean = ours
}
