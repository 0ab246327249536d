/*
 * Stand-in for the OpenVPN config parser: only its ConfigParseError type is used, in
 * VpnConnectionProvider's @Throws.
 */
package de.blinkt.openvpn.core

class ConfigParser {
    class ConfigParseError(message: String) : Exception(message)
}
