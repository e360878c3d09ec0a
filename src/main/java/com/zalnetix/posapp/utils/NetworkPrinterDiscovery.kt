package com.zalnetix.posapp.utils

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

/**
 * Looks up printers advertised over DNS-SD under the raw print-data service type and reports each
 * one's name and IP.
 */
class NetworkPrinterDiscovery(context: Context) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    // Zeroconf service type searched for network printers
    private val SERVICE_TYPE = "_pdl-datastream._tcp."

    // True from scanForPrinters until stopDiscovery.
    val isDiscovering = mutableStateOf(false)

    interface DiscoveryCallback {
        fun onPrinterFound(name: String, ip: String)
    }

    fun startDiscovery(callback: DiscoveryCallback) {
        // Only one discovery runs at a time. Starting again stops the previous listener first.
        stopDiscovery()

        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) { Log.d("NSD", "Discovery started") }
            override fun onServiceLost(service: NsdServiceInfo) { Log.d("NSD", "Service lost") }
            override fun onDiscoveryStopped(serviceType: String) { Log.d("NSD", "Discovery stopped") }
            // On either failure the manager has already dropped this listener, so stopping it
            // again would throw.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e("NSD", "Discovery failed: $errorCode")
                // Only this side forgets it and ends the search.
                if (discoveryListener === this) { discoveryListener = null; isDiscovering.value = false }
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                // stopDiscovery has already forgotten it.
                Log.e("NSD", "Stop discovery failed: $errorCode")
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                Log.d("NSD", "Service found: ${service.serviceName}")
                // Resolve the found service to get its IP address
                nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        Log.e("NSD", "Resolve failed: $errorCode")
                        // Before Android 14 one resolve runs at a time: this one is tried again
                        // once the other has had time to end.
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                            Handler(Looper.getMainLooper()).postDelayed({ nsdManager.resolveService(serviceInfo, this) }, 500)
                        }
                    }
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        val host = serviceInfo.host
                        val ip = host.hostAddress
                        // Services that resolve without a host address are skipped.
                        if (ip != null) {
                            callback.onPrinterFound(serviceInfo.serviceName, ip)
                        }
                    }
                })
            }
        }
        discoveryListener = listener
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    /**
     * Starts a discovery and returns the list that fills with (ip, name) pairs, on the main thread,
     * as each printer resolves.
     */
    fun scanForPrinters(): List<Pair<String, String>> {
        val found = mutableStateListOf<Pair<String, String>>()
        val mainHandler = Handler(Looper.getMainLooper())
        startDiscovery(object : DiscoveryCallback {
            override fun onPrinterFound(name: String, ip: String) {
                mainHandler.post { if (found.none { it.first == ip }) found.add(ip to name) }
            }
        })
        isDiscovering.value = true
        return found
    }

    fun stopDiscovery() {
        isDiscovering.value = false
        discoveryListener?.let { listener ->
            try {
                nsdManager.stopServiceDiscovery(listener)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Cleared even when stopping throws, so the next call does not stop the same listener
        // again.
        discoveryListener = null
    }
}
