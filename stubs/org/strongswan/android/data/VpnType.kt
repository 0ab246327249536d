/*
 * Stand-in for strongSwan's VPN profile type: the one type this component uses.
 */
package org.strongswan.android.data

enum class VpnType { IKEV2_EAP }
