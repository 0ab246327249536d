/*
 * The states a VPN connection goes through, as providers report them.
 */
package com.pellazo.android.vpn

enum class ConnState { Idle, Connecting, Connected, Failed, Disconnected }
