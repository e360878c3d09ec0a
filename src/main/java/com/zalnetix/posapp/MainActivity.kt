/*
 * Runs a point-of-sale screen: it keeps the catalogue, cart, reports and last-sale details as
 * Compose state for POSApp to read, and sends requests to the POS server over one WebSocket whose
 * events OkHttp delivers to MyWebSocketListener. Cart edits move units between the local product
 * list and the cart, so a product's stock plus its cart quantity stays the same until a sale or
 * reload. Beside the server link, a three-thread pool answers UDP discovery broadcasts, accepts
 * carts forwarded from other tills over TCP, scans for those tills and prints receipts over
 * Bluetooth or the network. Background threads change state only through runOnUiThread. onDestroy
 * stops reconnection, closes the sockets and shuts the pool down.
 */
package com.zalnetix.posapp

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.zalnetix.posapp.data.AddProductRequest
import com.zalnetix.posapp.data.CartForwardRequest
import com.zalnetix.posapp.data.CartItem
import com.zalnetix.posapp.data.Category
import com.zalnetix.posapp.data.DiscoveredDevice
import com.zalnetix.posapp.data.Product
import com.zalnetix.posapp.data.Sale
import com.zalnetix.posapp.data.SaleReport
import com.zalnetix.posapp.data.UpdateProductRequest
import com.zalnetix.posapp.ui.theme.MyPosTheme
import com.zalnetix.posapp.utils.BluetoothPrinter
import com.zalnetix.posapp.utils.NetworkPrinter
import com.zalnetix.posapp.utils.SettingsManager
import com.zalnetix.posapp.utils.TokenManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import okhttp3.Request
import okhttp3.WebSocket

class MainActivity : ComponentActivity() {
    /**
     * Set to true only by logout and back to false by each connect, so it marks a socket close
     * that this activity asked for.
     */
    var isManualLogout = false
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    val products = mutableStateOf<List<Product>>(emptyList())
    val searchText = mutableStateOf("")
    val currentPage = mutableStateOf(1)
    val isLoading = mutableStateOf(false)
    /**
     * getProducts reads this to allow pages after the first; connectWebSocket resets it to true,
     * and nothing in this class sets it to false.
     */
    var canLoadMore = mutableStateOf(true)
    val cartItems = mutableStateOf<List<CartItem>>(emptyList())
    val editingProduct = mutableStateOf<Product?>(null)
    val salesReport = mutableStateOf<List<SaleReport>>(emptyList())
    val categories = mutableStateOf<List<Category>>(emptyList())
    val activeUsers = mutableStateOf<List<String>>(emptyList())
    val activeUsersCount = mutableStateOf(0)
    val errorMessage = mutableStateOf<String?>(null)
    val showSuccessDialog = mutableStateOf(false)
    val successMessage = mutableStateOf("")

    /**
     * scheduleReconnection reads this when its delayed runnable fires, so it must be assigned
     * before then or the access throws UninitializedPropertyAccessException.
     */
    lateinit var webSocketListener: MyWebSocketListener
    /**
     * Null until a connect call. Every sender uses a safe call, so requests made while it is null
     * are dropped without notice; only addProduct shows a toast.
     */
    private var webSocket: WebSocket? = null

    val discoveredDevices = mutableStateOf<List<DiscoveredDevice>>(emptyList())
    /**
     * Written on the main thread by the cart receiver and holds the last forwarded cart until the
     * UI deals with it.
     */
    val incomingCart = mutableStateOf<CartForwardRequest?>(null)
    /**
     * The responder binds this port, and discoverDevices broadcasts to it, so both ends must use
     * the same number.
     */
    private val DISCOVERY_PORT = 8880
    /**
     * The cart receiver listens on this port, and forwardCartToDevice connects to it on the chosen
     * till.
     */
    private val CART_PORT = 9990
    /**
     * The discovery responder and cart receiver each hold a thread for as long as they run, so one
     * thread is left for client handlers, scans, forwarding and printing, and those tasks wait in
     * the queue.
     */
    private val networkExecutor = Executors.newFixedThreadPool(3)
    /**
     * Lets startNetworkServices run only once and keeps both listener loops going; onDestroy
     * clears it before closing their sockets.
     */
    private var servicesRunning = false
    // Held so that onDestroy can close them and free the ports.
    private var discoverySocket: DatagramSocket? = null
    private var cartServerSocket: ServerSocket? = null

    private lateinit var bluetoothPrinter: BluetoothPrinter
    private lateinit var networkPrinter: NetworkPrinter
    val lastSoldItems = mutableStateOf<List<CartItem>>(emptyList())
    val lastReceiptNumber = mutableStateOf<String?>(null)
    /**
     * lastTotal is set by onSaleComplete, while lastAmountPaid, lastChange and lastPaymentMethod
     * are set by sendSales; both print paths read all of them.
     */
    val lastTotal = mutableStateOf(0.0)
    val lastAmountPaid = mutableStateOf(0.0)
    val lastChange = mutableStateOf(0.0)
    val lastPaymentMethod = mutableStateOf("CASH")
    val currentUser = mutableStateOf<String?>(null)

    /**
     * Bound to the main looper, so the reconnect runnable runs on the UI thread.
     */
    private val reconnectionHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while a reconnect is pending, which lets scheduleReconnection refuse a second
     * one.
     */
    private var reconnectionRunnable: Runnable? = null
    private val RECONNECT_DELAY = 5000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bluetoothPrinter = BluetoothPrinter(this)
        networkPrinter = NetworkPrinter(this)
        // Runs before the UI is set up; the servicesRunning flag makes any later call do nothing.
        startNetworkServices()
        setContent {
            MyPosTheme {
                POSApp(this)
            }
        }
    }

    /**
     * Merges a cart sent by another till into this one, matching by product name against the
     * loaded list. Each match adds to an existing line or adds a new one, and takes the same
     * quantity from local stock. For example, with 2 of a product already in the cart, forwarding
     * 3 gives a line of 5 and lowers its stock by 3.
     */
    fun addForwardedItems(items: List<Sale>, clearExisting: Boolean) {
        // clearCart returns the old cart's quantities to stock before they are replaced.
        if (clearExisting) {
            clearCart()
        }

        val updatedCart = cartItems.value.toMutableList()
        // Items whose product this till has not loaded are not added, and the toast names them.
        val notFound = mutableListOf<String>()

        items.forEach { incomingItem ->
            val product = products.value.find { it.name == incomingItem.productName }

            if (product != null) {
                // Lines are merged by product id, so two forwarded lines with the same name build
                // up one cart line.
                val existing = updatedCart.find { it.product.id == product.id }

                if (existing != null) {
                    val idx = updatedCart.indexOf(existing)
                    updatedCart[idx] = existing.copy(quantity = existing.quantity + incomingItem.quantity)
                } else {
                    updatedCart.add(CartItem(product, incomingItem.quantity))
                }

                decrementProductStock(product.id, incomingItem.quantity)
            } else {
                notFound.add(incomingItem.productName)
            }
        }

        // The cart is written once after the loop, so Compose sees one change rather than one per
        // item.
        cartItems.value = updatedCart

        Toast.makeText(
            this,
            if (notFound.isEmpty()) "Cart updated with forwarded items" else "Not found on this till, not added: ${notFound.joinToString()}",
            Toast.LENGTH_SHORT
        ).show()
    }

    fun startNetworkServices() {
        if (servicesRunning) return
        servicesRunning = true
        startDiscoveryResponder()
        startCartReceiver()
    }

    private fun startDiscoveryResponder() {
        networkExecutor.execute {
            try {
                // The socket is stored so onDestroy can close it. If the port is already bound,
                // the exception is printed and the responder ends, and the flag still blocks a
                // restart.
                val socket = DatagramSocket(DISCOVERY_PORT).also { discoverySocket = it }
                socket.broadcast = true
                val buffer = ByteArray(1024)

                while (servicesRunning) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    // receive blocks until a packet arrives. The loop ends when onDestroy closes
                    // the socket, which makes receive throw into the catch below.
                    socket.receive(packet)
                    // Only packet.length bytes are decoded, because the same buffer is reused and
                    // may still hold a longer earlier message; trim allows trailing whitespace or
                    // a newline.
                    val received = String(packet.data, 0, packet.length).trim()

                    if (received == "POS_DISCOVERY") {
                        // The reply goes to the sender's own address and port, which is the
                        // temporary socket that discoverDevices is reading.
                        val response = "POS_RESPONSE".toByteArray()
                        val responsePacket = DatagramPacket(
                            response,
                            response.size,
                            packet.address,
                            packet.port
                        )
                        socket.send(responsePacket)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun startCartReceiver() {
        networkExecutor.execute {
            try {
                // Stored so onDestroy can close it, which unblocks accept and ends this loop
                // through the catch.
                val serverSocket = ServerSocket(CART_PORT).also { cartServerSocket = it }

                while (servicesRunning) {
                    val clientSocket: Socket = serverSocket.accept()
                    // Each connection is handled on the pool so accept can take the next one.
                    networkExecutor.execute {
                        try {
                            val reader = BufferedReader(InputStreamReader(clientSocket.getInputStream()))
                            // One JSON line per connection is the whole message; a client that
                            // closes without sending one gets no reply.
                            val json: String? = reader.readLine()

                            if (json != null) {
                                val writer = PrintWriter(clientSocket.getOutputStream(), true)
                                // The reply goes out before parsing, so it confirms that a line
                                // arrived, not that it held a valid cart.
                                writer.println("CART_RECEIVED")

                                val adapter = moshi.adapter(CartForwardRequest::class.java)
                                // Moshi throws on malformed JSON, and the exception lands in the
                                // catch below.
                                val cartRequest = adapter.fromJson(json)

                                if (cartRequest != null) {
                                    // Compose state is changed on the main thread.
                                    runOnUiThread {
                                        incomingCart.value = cartRequest
                                    }
                                }
                            }
                            clientSocket.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun discoverDevices() {
        // The list is cleared right away on the calling thread, so old results vanish before the
        // scan begins.
        discoveredDevices.value = emptyList()
        networkExecutor.execute {
            try {
                // Unbound socket on a temporary port; the responders reply to it. Each receive
                // waits at most 2000 ms.
                val socket = DatagramSocket()
                socket.broadcast = true
                socket.soTimeout = 2000

                val discoveryMessage = "POS_DISCOVERY".toByteArray()
                val packet = DatagramPacket(
                    discoveryMessage,
                    discoveryMessage.size,
                    getBroadcastAddress(),
                    DISCOVERY_PORT
                )
                socket.send(packet)

                val buffer = ByteArray(1024)
                val startTime = System.currentTimeMillis()

                // The scan lasts about two seconds in all, and a receive timeout ends it early.
                // Replies that arrive after that are ignored.
                while (System.currentTimeMillis() - startTime < 2000) {
                    try {
                        val responsePacket = DatagramPacket(buffer, buffer.size)
                        socket.receive(responsePacket)
                        val response = String(responsePacket.data, 0, responsePacket.length).trim()

                        if (response == "POS_RESPONSE") {
                            val deviceIp = responsePacket.address.hostAddress
                            // Skip our own broadcast answer
                            if (deviceIp != getLocalIpAddress()) {
                                // hostName may perform a reverse lookup, which is one reason this
                                // runs off the main thread.
                                val deviceName = responsePacket.address.hostName ?: "POS Device"
                                val device = DiscoveredDevice(deviceName, deviceIp)

                                runOnUiThread {
                                    // Checked on the main thread against the current list, so a
                                    // till that replies twice is listed once.
                                    if (discoveredDevices.value.none { it.ip == deviceIp }) {
                                        discoveredDevices.value = discoveredDevices.value + device
                                    }
                                }
                            }
                        }
                    } catch (e: SocketTimeoutException) {
                        break
                    }
                }
                socket.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun forwardCartToDevice(device: DiscoveredDevice) {
        // Only name, price and quantity are sent, and the receiver matches on name. The local cart
        // and stock are left unchanged.
        val forwardedItems = cartItems.value.map { cartItem ->
            Sale(
                productName = cartItem.product.name,
                price = cartItem.product.price,
                quantity = cartItem.quantity
            )
        }

        // Each forward gets a fresh random cart id. The company name is used as the sender when
        // set, and the IP falls back to all zeros when none is found.
        val cartRequest = CartForwardRequest(
            cartId = UUID.randomUUID().toString(),
            sender = SettingsManager.getCompanyName(this).ifEmpty { "Android POS" },
            senderIp = getLocalIpAddress() ?: "0.0.0.0",
            items = forwardedItems
        )

        // Serialised on the calling thread, so the background task sends a fixed snapshot of the
        // cart.
        val json = moshi.adapter(CartForwardRequest::class.java).toJson(cartRequest)

        networkExecutor.execute {
            try {
                val socket = Socket(device.ip, CART_PORT)
                // Limits the wait for the reply line to five seconds; a timeout throws and shows
                // the error toast.
                socket.soTimeout = 5000
                val writer = PrintWriter(socket.getOutputStream(), true)
                writer.println(json)

                val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
                // Null if the peer closes without replying, which shows the failure toast.
                val response: String? = reader.readLine()

                runOnUiThread {
                    if (response == "CART_RECEIVED") {
                        Toast.makeText(
                            this,
                            "Cart forwarded to ${device.name}",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            this,
                            "Failed to forward cart",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                socket.close()
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Error: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    // Subnet broadcast address derived from the Wi-Fi DHCP info (little-endian ints)
    private fun getBroadcastAddress(): InetAddress {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcp = wifiManager.dhcpInfo
        val broadcast = (dhcp.ipAddress and dhcp.netmask) or dhcp.netmask.inv()
        val quads = ByteArray(4)

        for (k in 0..3) {
            quads[k] = ((broadcast shr (k * 8)) and 0xFF).toByte()
        }

        return InetAddress.getByAddress(quads)
    }

    /**
     * Returns the first non-loopback IPv4 address in interface order, which is not necessarily
     * Wi-Fi. Returns null when there is none or when listing interfaces fails.
     */
    private fun getLocalIpAddress(): String? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                val addresses = iface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Requests here are fire-and-forget; any answer comes back through the listener passed at
     * connect time.
     */
    fun findProductByBarcode(barcode: String) {
        val requestMap = mapOf("type" to "findProductByBarcode", "barcode" to barcode)
        val requestJson = moshi.adapter(Map::class.java).toJson(requestMap)
        webSocket?.send(requestJson)
    }

    fun getCategories() {
        val requestMap = mapOf("type" to "getCategories")
        val requestJson = moshi.adapter(Map::class.java).toJson(requestMap)
        webSocket?.send(requestJson)
    }

    fun getActiveUsers() {
        val requestMap = mapOf("type" to "getActiveUsers")
        val requestJson = moshi.adapter(Map::class.java).toJson(requestMap)
        webSocket?.send(requestJson)
    }

    fun addCategory(categoryName: String) {
        val requestMap = mapOf("type" to "addCategory", "categoryName" to categoryName)
        val requestJson = moshi.adapter(Map::class.java).toJson(requestMap)
        webSocket?.send(requestJson)
    }

    fun addProduct(product: Product) {
        // The only sender that tells the user when there is no socket.
        if (webSocket == null) {
            Toast.makeText(this, "Not connected to server", Toast.LENGTH_SHORT).show()
            return
        }
        val request = AddProductRequest(data = product)
        val requestJson = moshi.adapter(AddProductRequest::class.java).toJson(request)
        webSocket?.send(requestJson)
    }

    fun logout() {
        // The flag is set before the close is sent, so the close that follows counts as intended.
        // OkHttp sends queued messages before the close frame, so the logout message still goes
        // out.
        isManualLogout = true
        webSocket?.send("{\"type\":\"logout\"}")
        webSocket?.close(1000, "Logout successful")
    }

    fun getSalesBetween(from: Date, to: Date) {
        // Times are formatted in the device's default time zone and sent as plain strings.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val data = mapOf("from" to sdf.format(from), "to" to sdf.format(to))
        val requestMap = mapOf("type" to "getSalesBetween", "data" to data)
        val requestJson = moshi.adapter(Map::class.java).toJson(requestMap)
        webSocket?.send(requestJson)
    }

    /**
     * At most one reconnect can be pending. After five seconds it reconnects with the saved token,
     * or does nothing if no token is saved, and then clears itself so a later call can schedule
     * again. It does not repeat on its own.
     */
    fun scheduleReconnection() {
        if (reconnectionRunnable != null) return
        reconnectionRunnable = Runnable {
            val tokenToUse = TokenManager.getToken(this@MainActivity)
            if (tokenToUse != null) {
                connectWithToken(tokenToUse, webSocketListener)
            }
            reconnectionRunnable = null
        }
        reconnectionHandler.postDelayed(reconnectionRunnable!!, RECONNECT_DELAY)
    }

    fun stopReconnection() {
        // Cancels a pending reconnect and clears the marker, so scheduleReconnection works again.
        reconnectionRunnable?.let { reconnectionHandler.removeCallbacks(it) }
        reconnectionRunnable = null
    }

    /**
     * Records the sale for printing and empties the cart without returning stock, because those
     * units are sold. sendSales must run first, since it fills the payment fields and reads the
     * cart this method clears. For example, lines of 50×2 and 30×1 give a total of 130.
     */
    fun onSaleComplete(receiptNumber: String, soldItems: List<CartItem>) {
        lastReceiptNumber.value = receiptNumber
        lastSoldItems.value = soldItems
        lastTotal.value = soldItems.sumOf { it.product.price * it.quantity }
        cartItems.value = emptyList()

        // Types other than bluetooth or network, or a missing address, mean no receipt is printed.
        val printerType = SettingsManager.getPrinterType(this)
        if (printerType == "bluetooth") {
            val printerAddress = SettingsManager.getPrinterAddress(this)
            if (!printerAddress.isNullOrEmpty()) printBluetoothReceipt(printerAddress)
        } else if (printerType == "network") {
            val networkIp = SettingsManager.getNetworkPrinterIp(this)
            if (!networkIp.isNullOrEmpty()) printNetworkReceipt(networkIp)
        }
    }

    fun printBluetoothReceipt(printerAddress: String) {
        networkExecutor.execute {
            try {
                // The saved address must belong to a paired device; if none matches, nothing is
                // printed and no toast is shown.
                val pairedDevices = bluetoothPrinter.getPairedDevices()
                val device = pairedDevices.find { it.address == printerAddress }

                if (device != null) {
                    val connected = bluetoothPrinter.connectToDevice(device)
                    if (connected) {
                        // For non-cash sales, the total is printed as the amount paid.
                        bluetoothPrinter.printReceipt(
                            lastSoldItems.value,
                            lastTotal.value,
                            lastReceiptNumber.value,
                            if (lastPaymentMethod.value != "CASH") lastTotal.value else lastAmountPaid.value,
                            lastChange.value,
                            currentUser.value
                        )
                        Thread.sleep(2000)
                        bluetoothPrinter.disconnect()
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@MainActivity, "Failed to connect to printer", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun printNetworkReceipt(ip: String) {
        networkExecutor.execute {
            try {
                val connected = networkPrinter.connect(ip)
                if (connected) {
                    // Uses the same amount-paid rule as the Bluetooth path: the total for non-cash
                    // sales, otherwise the cash tendered.
                    networkPrinter.printReceipt(
                        lastSoldItems.value,
                        lastTotal.value,
                        lastReceiptNumber.value,
                        if (lastPaymentMethod.value != "CASH") lastTotal.value else lastAmountPaid.value,
                        lastChange.value,
                        currentUser.value
                    )
                    Thread.sleep(2000)
                    networkPrinter.disconnect()
                } else {
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, "Failed to connect to network printer", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stock is read from the local list, not from the argument. An unknown product or zero stock
     * adds nothing; otherwise one unit moves from stock to the cart.
     */
    fun addToCart(product: Product) {
        val localProduct = products.value.find { it.id == product.id }
        if ((localProduct?.stock ?: 0) <= 0) return

        val cartList = cartItems.value.toMutableList()
        val existing = cartList.find { it.product.id == product.id }

        if (existing != null) {
            val idx = cartList.indexOf(existing)
            cartList[idx] = existing.copy(quantity = existing.quantity + 1)
        } else {
            cartList.add(CartItem(product, 1))
        }

        cartItems.value = cartList
        decrementProductStock(product.id)
    }

    /**
     * Does nothing when the product is not in the cart. Otherwise one unit goes back to stock, and
     * the line is removed when its quantity reaches zero.
     */
    fun removeFromCart(product: Product) {
        val cartList = cartItems.value.toMutableList()
        val existing = cartList.find { it.product.id == product.id }

        if (existing != null) {
            val newQuantity = existing.quantity - 1

            if (newQuantity > 0) {
                val idx = cartList.indexOf(existing)
                cartList[idx] = existing.copy(quantity = newQuantity)
            } else {
                cartList.remove(existing)
            }

            cartItems.value = cartList
            incrementProductStock(product.id)
        }
    }

    /**
     * Sets a line from typed text and keeps stock plus cart quantity unchanged. For example, with
     * 3 in the cart and stock 2, the limit is 5: typing 8 gives 5 and stock 0, and typing 1 gives
     * 1 and stock 4.
     */
    fun updateCartItemQuantity(productId: Long, newQuantityStr: String) {
        val existing = cartItems.value.find { it.product.id == productId } ?: return
        val newQuantity = newQuantityStr.toIntOrNull()

        // Invalid or non-positive quantity removes the item and restores its stock
        if (newQuantity == null || newQuantity <= 0) {
            incrementProductStock(existing.product.id, existing.quantity)
            cartItems.value = cartItems.value.filter { it.product.id != productId }
            return
        }

        val localProduct = products.value.find { it.id == productId }
        val maxAvailable = (localProduct?.stock ?: 0) + existing.quantity
        val adjustedQuantity = newQuantity.coerceAtMost(maxAvailable)
        val delta = adjustedQuantity - existing.quantity

        cartItems.value = cartItems.value.map {
            if (it.product.id == productId) it.copy(quantity = adjustedQuantity) else it
        }

        if (delta != 0) {
            products.value = products.value.map {
                if (it.id == productId) it.copy(stock = it.stock - delta) else it
            }
        }
    }

    /**
     * Builds a new list so Compose sees the change; an id that is not in the list leaves every
     * product as it was.
     */
    private fun decrementProductStock(productId: Long, by: Int = 1) {
        products.value = products.value.map {
            if (it.id == productId) it.copy(stock = it.stock - by) else it
        }
    }

    private fun incrementProductStock(productId: Long, by: Int = 1) {
        products.value = products.value.map {
            if (it.id == productId) it.copy(stock = it.stock + by) else it
        }
    }

    fun clearCart() {
        // Stock is restored before the cart is emptied, because the cart lines are read to find
        // the quantities.
        cartItems.value.forEach { incrementProductStock(it.product.id, it.quantity) }
        cartItems.value = emptyList()
    }

    fun sendSales(
        paymentMethod: String = "CASH",
        amountPaid: Double = 0.0,
        change: Double = 0.0
    ) {
        // Each cart line becomes a name, price and quantity map. An empty cart sends nothing and
        // leaves the last-sale fields unchanged.
        val salesList = cartItems.value.map {
            mapOf("productName" to it.product.name, "price" to it.product.price, "quantity" to it.quantity)
        }
        if (salesList.isEmpty()) return

        // Matching ignores case, and any value other than MPESA or BANK is sent as CASH; for
        // example "mpesa" becomes MPESA and "card" becomes CASH.
        val finalPaymentMethod = when(paymentMethod.uppercase()) {
            "MPESA" -> "MPESA"
            "BANK" -> "BANK"
            else -> "CASH"
        }

        val requestMap = mapOf("type" to "sales", "paymentMethod" to finalPaymentMethod, "data" to salesList, "amountPaid" to amountPaid, "change" to change)

        try {
            val requestJson = moshi.adapter(Map::class.java).toJson(requestMap)
            Log.d("SALES_REQUEST", "Sending: $requestJson")
            // The cart is not cleared here; onSaleComplete does that. The last-sale fields below
            // are set even when no socket exists.
            webSocket?.send(requestJson)

            lastPaymentMethod.value = finalPaymentMethod
            // Non-cash sales record the cart total as paid, which is why this must run while the
            // cart still holds the sale.
            lastAmountPaid.value = if (finalPaymentMethod == "CASH") amountPaid else cartItems.value.sumOf { it.product.price * it.quantity }
            lastChange.value = if (finalPaymentMethod == "CASH") change else 0.0
        } catch (e: Exception) {
            e.printStackTrace()
            errorMessage.value = "Failed to format sales data: ${e.message}"
        }
    }

    /**
     * Replaces the product with the same id in place, or appends it when the id is new.
     */
    fun updateLocalProduct(updatedProduct: Product) {
        val currentList = products.value.toMutableList()
        val index = currentList.indexOfFirst { it.id == updatedProduct.id }
        if (index != -1) {
            currentList[index] = updatedProduct
            products.value = currentList
        } else {
            products.value = products.value + updatedProduct
        }
    }

    fun updateProduct(product: Product) {
        val updateRequest = UpdateProductRequest(data = product)
        val updateJson = moshi.adapter(UpdateProductRequest::class.java).toJson(updateRequest)
        webSocket?.send(updateJson)
    }

    fun getProducts(page: Int, size: Int) {
        // Page one or lower always goes through and restarts paging. Later pages need no load in
        // progress and canLoadMore to be true. isLoading is set here, and nothing in this class
        // clears it.
        if ((!isLoading.value && canLoadMore.value) || page <= 1) {
            isLoading.value = true
            currentPage.value = page
            val requestMap = mapOf("type" to "getProducts", "page" to page, "size" to size)
            val requestJson = moshi.adapter(Map::class.java).toJson(requestMap)
            webSocket?.send(requestJson)
        }
    }

    fun searchProducts(keyword: String, page: Int, size: Int) {
        // Unlike getProducts, canLoadMore is not checked. Page one empties the product list so
        // results replace the catalogue.
        if (!isLoading.value || page <= 1) {
            isLoading.value = true
            currentPage.value = page
            if (page == 1) products.value = emptyList()
            searchText.value = keyword
            val requestMap = mapOf("type" to "searchProduct", "keyword" to keyword, "page" to page, "size" to size)
            val requestJson = moshi.adapter(Map::class.java).toJson(requestMap)
            webSocket?.send(requestJson)
        }
    }

    fun connectWebSocket(username: String, password: String, listener: MyWebSocketListener) {
        isManualLogout = false
        stopReconnection()
        // A fresh login clears the catalogue, paging, search, cart and categories. The cart is
        // dropped without restoring stock, since the product list is emptied too.
        products.value = emptyList(); currentPage.value = 1; isLoading.value = false; canLoadMore.value = true; searchText.value = ""; cartItems.value = emptyList(); categories.value = emptyList()
        val okHttpClient = SSLUtil.createOkHttpClient(this)
        // NO_WRAP keeps the encoded credentials on one line, as an HTTP header value needs.
        val request = Request.Builder().url(serverUrl()).addHeader("Authorization", "Basic " + Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)).build()
        webSocket = okHttpClient.newWebSocket(request, listener)
    }

    /**
     * Used by the reconnect runnable. It keeps the current state, so the product list and cart
     * survive a reconnect.
     */
    private fun connectWithToken(token: String, listener: MyWebSocketListener) {
        isManualLogout = false
        val okHttpClient = SSLUtil.createOkHttpClient(this)
        val request = Request.Builder().url(serverUrl()).addHeader("Authorization", "Bearer $token").build()
        webSocket = okHttpClient.newWebSocket(request, listener)
    }

    // The POS server's address; the system property pos.server.url points it elsewhere.
    private fun serverUrl() = System.getProperty("pos.server.url") ?: "wss://203.0.113.10:8443/pos"

    override fun onDestroy() {
        super.onDestroy()
        // Reconnection is cancelled first, so a pending runnable cannot open a new socket during
        // teardown. Clearing servicesRunning and then closing both sockets unblocks receive and
        // accept so their loops end, and shutdownNow interrupts the pool's threads.
        stopReconnection()
        webSocket?.close(1000, "Activity destroyed")
        servicesRunning = false
        discoverySocket?.close()
        cartServerSocket?.close()
        networkExecutor.shutdownNow()
        bluetoothPrinter.disconnect()
        networkPrinter.disconnect()
    }
}
