/*
 * Stand-in for strongSwan's trusted certificate manager: the JVM's default trust anchors plus
 * every certificate of LocalCertificateStore, loaded once and kept until reset.
 */
package org.strongswan.android.logic

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.strongswan.android.security.LocalCertificateStore

class TrustedCertificateManager private constructor() {
    private var loaded: Map<String, X509Certificate>? = null

    @Synchronized
    fun load(): TrustedCertificateManager = apply {
        if (loaded != null) return@apply
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        val system = factory.trustManagers.filterIsInstance<X509TrustManager>()
            .flatMap { it.acceptedIssuers.toList() }
            .associateBy { "system:" + it.subjectX500Principal.name }
        loaded = system + LocalCertificateStore.all()
    }

    @Synchronized
    fun reset() {
        loaded = null
    }

    /** The loaded certificates by alias; empty before load. */
    val allCACertificates: Map<String, X509Certificate>
        @Synchronized get() = loaded.orEmpty()

    fun getCACertificateFromAlias(alias: String): X509Certificate? = allCACertificates[alias]

    companion object {
        private val instance = TrustedCertificateManager()

        @JvmStatic
        fun getInstance(): TrustedCertificateManager = instance
    }
}
