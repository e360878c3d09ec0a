/*
 * Builds an OkHttpClient whose TLS connections accept only server chains that lead to the
 * certificate bundled as the raw resource pos_server. The certificate is loaded into a new, empty
 * KeyStore. A TrustManagerFactory is built from that store, and the SSLContext and the client are
 * given the resulting trust managers. Any failure is thrown back to the caller.
 */
package com.zalnetix.posapp

import android.content.Context

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

object SSLUtil {
    fun createOkHttpClient(context: Context): OkHttpClient {
        try {
            // Load the certificate from the app's resources
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val inputStream = context.resources.openRawResource(R.raw.pos_server)
            val certificate = certificateFactory.generateCertificate(inputStream) as X509Certificate
            inputStream.close()

            // Create a KeyStore and add the certificate to it
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with null data creates an empty store. Without it, setCertificateEntry
            // throws because the store is uninitialised.
            keyStore.load(null, null)
            keyStore.setCertificateEntry("pos-server", certificate)

            // Create a TrustManager that trusts the certificate
            val trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(keyStore)

            // Create an SSLContext with the TrustManager
            val sslContext = SSLContext.getInstance("TLS")
            // No key managers are passed, so the client presents no certificate of its own.
            sslContext.init(null, trustManagerFactory.trustManagers, SecureRandom())

            // Build the OkHttpClient with the custom SSLContext
            return OkHttpClient.Builder()
                .sslSocketFactory(
                    sslContext.socketFactory,
                    trustManagerFactory.trustManagers[0] as X509TrustManager
                )
                .build()
        } catch (e: Exception) {
            // Every checked failure is wrapped in an unchecked exception, with the cause kept.
            throw RuntimeException("Failed to create a trusting SSL client", e)
        }
    }
}
