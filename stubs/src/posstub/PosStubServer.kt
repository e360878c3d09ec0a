package posstub

/*
 * Stand-in for the shop's POS server, which cannot be had here. It speaks the app's protocol over
 * wss on this machine with its own self-signed certificate (stubs/data/pos_server.p12; the app's
 * res/raw/pos_server is that certificate), keeps users, categories, products and sales in memory,
 * seeded from stubs/data/seed.json, and computes every answer from them.
 * Run alone: `mvn -q test-compile exec:java` (README); its console takes "announce <message>" and
 * "drop".
 */

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.zalnetix.posapp.data.Category
import com.zalnetix.posapp.data.Product
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ServerSocketFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

data class StubUser(val username: String, val password: String)
data class Seed(val users: List<StubUser>, val categories: List<Category>, val products: List<Product>)

class PosStubServer(private val port: Int = 8443, seedFile: File = stubFile("data/seed.json")) {
    private val server = MockWebServer()
    /** Every connection's socket, so that dropAll can cut them. */
    private val accepted = CopyOnWriteArrayList<Socket>()

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val mapAdapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    private val anyAdapter = moshi.adapter(Any::class.java).serializeNulls()
    private val productAdapter = moshi.adapter(Product::class.java)
    private val seed = moshi.adapter(Seed::class.java).fromJson(seedFile.readText())!!

    private val users = seed.users.associate { it.username to it.password }
    val categories = seed.categories.toMutableList()
    val products = seed.products.toMutableList()
    /** Every sold line, as getSalesBetween answers it. */
    val sales = mutableListOf<Map<String, Any?>>()
    private val tokens = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<WebSocket, String>()
    private val open = mutableSetOf<WebSocket>()
    private var receiptCounter = 0

    /** The open connections, logged in or not. */
    val connections: Set<WebSocket> get() = synchronized(this) { open.toSet() }

    init {
        val keyStore = KeyStore.getInstance("PKCS12")
        stubFile("data/pos_server.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)
        server.serverSocketFactory = object : ServerSocketFactory() {
            // Unlike the no-argument createServerSocket of javax.net.ServerSocketFactory, which
            // throws SocketException because unbound sockets are not implemented there, this one
            // returns an unbound ServerSocket that adds every socket it accepts to accepted, so
            // that dropAll can later close them.
            override fun createServerSocket() = object : ServerSocket() {
                override fun accept(): Socket = super.accept().also { accepted += it }
            }
            // These overloads throw UnsupportedOperationException here, whereas the factory from
            // ServerSocketFactory.getDefault() returns a ServerSocket bound to the given port,
            // backlog and address.
            override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress) = throw UnsupportedOperationException()
        }
        server.useHttps(ssl.socketFactory, false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().withWebSocketUpgrade(Session(request.getHeader("Authorization").orEmpty()))
        }
    }

    val url get() = "wss://127.0.0.1:${server.port}/pos"

    fun startAndWait() = apply { server.start(InetAddress.getByName("127.0.0.1"), port) }

    fun stop() {
        dropAll()
        server.shutdown()
    }

    /** One client's connection; a close from the client is echoed with its code and reason. */
    private inner class Session(private val auth: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = admit(webSocket, auth)
        override fun onMessage(webSocket: WebSocket, text: String) = handle(webSocket, text)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
    }

    private fun forget(conn: WebSocket) {
        synchronized(this) {
            open.remove(conn)
            sessions.remove(conn)
        }
    }

    private fun admit(conn: WebSocket, auth: String) {
        synchronized(this) {
            open += conn
            when {
                auth.startsWith("Basic ") -> {
                    val (user, pass) = String(Base64.getDecoder().decode(auth.removePrefix("Basic ")))
                        .split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    if (users[user] != null && users[user] == pass) {
                        val token = UUID.randomUUID().toString()
                        tokens[token] = user
                        sessions[conn] = user
                        send(conn, mapOf("type" to "loginResponse", "status" to "success", "token" to token, "username" to user))
                    } else {
                        send(conn, mapOf("type" to "loginResponse", "status" to "fail", "message" to "Invalid username or password"))
                    }
                }
                // A reconnection with a token this server issued resumes that user's session.
                auth.startsWith("Bearer ") && tokens.containsKey(auth.removePrefix("Bearer ")) ->
                    sessions[conn] = tokens.getValue(auth.removePrefix("Bearer "))
                else -> send(conn, mapOf("type" to "loginResponse", "status" to "fail", "message" to "Not authorized"))
            }
        }
    }

    private fun handle(conn: WebSocket, message: String) {
        val request = mapAdapter.fromJson(message) ?: return
        synchronized(this) {
            val user = sessions[conn]
            if (user == null) {
                send(conn, mapOf("type" to "error", "message" to "Not logged in"))
                return
            }
            val answer: Any? = when (request["type"]) {
                "getProducts" -> page("products", products, request)
                "searchProduct" -> {
                    val keyword = request["keyword"].toString()
                    page("searchProductResult", products.filter {
                        it.name.contains(keyword, ignoreCase = true) || it.barcode?.contains(keyword, ignoreCase = true) == true
                    }, request)
                }
                "findProductByBarcode" -> mapOf("type" to "findProductByBarcodeResult",
                    "product" to products.find { it.barcode == request["barcode"] }?.let { json(it) })
                "getCategories" -> categoriesResponse()
                "addCategory" -> addCategory(request["categoryName"]?.toString()?.trim().orEmpty())
                "addProduct" -> addProduct(product(request["data"]))
                "updateProduct" -> { updateProduct(product(request["data"])); null }
                "sales" -> sell(user, request)
                "getSalesBetween" -> {
                    @Suppress("UNCHECKED_CAST") val range = request["data"] as Map<String, Any?>
                    val from = range["from"].toString()
                    val to = range["to"].toString()
                    sales.filter { it["timestamp"].toString() in from..to }
                }
                "getActiveUsers" -> sessions.values.distinct().sorted().let {
                    mapOf("type" to "activeUsers", "count" to it.size, "users" to it)
                }
                "logout" -> {
                    tokens.values.removeAll { it == user }
                    null
                }
                else -> mapOf("type" to "error", "message" to "Unknown request type: ${request["type"]}")
            }
            if (answer != null) send(conn, answer)
        }
    }

    private fun page(type: String, list: List<Product>, request: Map<String, Any?>): Map<String, Any?> {
        val page = (request["page"] as Number).toInt()
        val size = (request["size"] as Number).toInt()
        val sorted = list.sortedBy { it.id }
        return mapOf(
            "type" to type, "status" to "success", "page" to page, "size" to size, "total" to sorted.size,
            "products" to sorted.drop((page - 1) * size).take(size).map { json(it) }
        )
    }

    private fun categoriesResponse() = mapOf("type" to "getCategoriesResponse", "categories" to categories.map {
        mapOf("id" to it.id, "name" to it.name, "organizationId" to it.organizationId)
    })

    private fun addCategory(name: String): Map<String, Any?> {
        val failure = when {
            name.isEmpty() -> "Category name is required"
            categories.any { it.name.equals(name, ignoreCase = true) } -> "Category '$name' already exists"
            else -> null
        }
        if (failure != null) return mapOf("type" to "addCategoryResponse", "success" to false, "message" to failure)
        categories += Category((categories.maxOfOrNull { it.id } ?: 0) + 1, name, 1)
        return mapOf("type" to "addCategoryResponse", "success" to true, "message" to "Category '$name' added")
    }

    private fun addProduct(product: Product): Map<String, Any?> {
        if (!product.barcode.isNullOrEmpty() && products.any { it.barcode == product.barcode }) {
            return mapOf("type" to "addProductResponse", "success" to false,
                "message" to "A product with barcode ${product.barcode} already exists")
        }
        products += product.copy(id = (products.maxOfOrNull { it.id } ?: 0) + 1)
        return mapOf("type" to "addProductResponse", "success" to true, "message" to "Product '${product.name}' added")
    }

    private fun updateProduct(product: Product) {
        val index = products.indexOfFirst { it.id == product.id }
        if (index < 0) return
        products[index] = product
        broadcastProduct(product)
    }

    private fun broadcastProduct(product: Product) {
        val update = json(product) + ("type" to "productUpdate")
        sessions.keys.forEach { send(it, update) }
    }

    private fun sell(user: String, request: Map<String, Any?>): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST") val lines = request["data"] as List<Map<String, Any?>>
        val wanted = lines.map { line ->
            val product = products.find { it.name == line["productName"] }
                ?: return mapOf("type" to "salesResponse", "message" to "Unknown product: ${line["productName"]}")
            product to (line["quantity"] as Number).toInt()
        }
        wanted.groupBy({ it.first }, { it.second }).forEach { (product, quantities) ->
            if (quantities.sum() > product.stock) {
                return mapOf("type" to "salesResponse", "message" to "Insufficient stock for ${product.name}: ${product.stock} left")
            }
        }
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val method = request["paymentMethod"]?.toString() ?: "CASH"
        wanted.forEachIndexed { i, (product, quantity) ->
            val price = (lines[i]["price"] as Number).toDouble()
            val cost = product.buyingPrice ?: 0.0
            sales += mapOf(
                "id" to sales.size + 1L, "productName" to product.name, "price" to price, "quantity" to quantity,
                "clientIdentifier" to user, "timestamp" to now, "costPrice" to cost,
                "profit" to (price - cost) * quantity, "paymentMethod" to method
            )
            val index = products.indexOfFirst { it.id == product.id }
            products[index] = products[index].copy(stock = products[index].stock - quantity)
        }
        receiptCounter++
        return mapOf("type" to "salesResponse", "status" to "success", "receiptNumber" to "RCP-%06d".format(receiptCounter))
    }

    /** Sends an announcement to every open session. */
    fun announce(message: String) = synchronized(this) {
        sessions.keys.forEach { send(it, mapOf("type" to "announcementUpdate", "message" to message)) }
    }

    /** Drops every connection without a close handshake, as a network fault would. */
    fun dropAll() {
        accepted.forEach { it.close() }
        accepted.clear()
    }

    private fun product(data: Any?): Product = productAdapter.fromJsonValue(data)!!

    @Suppress("UNCHECKED_CAST")
    private fun json(product: Product) = productAdapter.toJsonValue(product) as Map<String, Any?>

    private fun send(conn: WebSocket, answer: Any) {
        conn.send(anyAdapter.toJson(answer))
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()

        /** A file under stubs/, found from the project's root or below it. */
        fun stubFile(path: String): File =
            generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                .map { File(it, "stubs/$path") }.firstOrNull { it.exists() } ?: File("stubs/$path")

        @JvmStatic
        fun main(args: Array<String>) {
            val server = PosStubServer(args.firstOrNull()?.toInt() ?: 8443).startAndWait()
            println("POS stub server on ${server.url}; commands: announce <message>, drop, quit")
            generateSequence { readLine() }.forEach { line ->
                when {
                    line.startsWith("announce ") -> server.announce(line.removePrefix("announce "))
                    line == "drop" -> server.dropAll()
                    line == "quit" -> { server.stop(); return }
                }
            }
        }
    }
}
