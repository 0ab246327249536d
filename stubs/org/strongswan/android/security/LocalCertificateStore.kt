/*
 * Stand-in for strongSwan's local certificate store: the CA certificates the app added, one
 * store for the whole process, each under an alias made from the certificate's SHA-256 digest.
 */
package org.strongswan.android.security

import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap

class LocalCertificateStore {
    fun getCertificateAlias(cert: X509Certificate): String? =
        "local:" + MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }

    fun getCertificate(alias: String): X509Certificate? = certificates[alias]

    /** False when the certificate was already there. */
    fun addCertificate(cert: X509Certificate): Boolean =
        getCertificateAlias(cert)?.let { certificates.putIfAbsent(it, cert) == null } ?: false

    companion object {
        private val certificates = ConcurrentHashMap<String, X509Certificate>()

        internal fun all(): Map<String, X509Certificate> = certificates.toMap()
    }
}
