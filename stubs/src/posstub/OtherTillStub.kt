package posstub

/*
 * Stand-in for another till on the shop's network, run by stubs/till/start-till.sh in its own
 * network namespace. It answers "POS_DISCOVERY" on UDP 8880 with "POS_RESPONSE", takes a forwarded
 * cart (one CartForwardRequest JSON line) on TCP 9990, answers "CART_RECEIVED" and prints its lines.
 * Its standard input takes:
 *   send <host> <items as JSON>   sends those items to the till at <host> as a CartForwardRequest
 *   close-cart-port               stops taking carts, so that forwarding to it fails
 */

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.zalnetix.posapp.data.CartForwardRequest
import com.zalnetix.posapp.data.Sale
import java.io.PrintWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread

object OtherTillStub {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val carts = moshi.adapter(CartForwardRequest::class.java)
    private val sales = moshi.adapter<List<Sale>>(Types.newParameterizedType(List::class.java, Sale::class.java))

    private fun say(message: String) {
        println(message)
        System.out.flush()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val discovery = DatagramSocket(8880)
        thread(isDaemon = true) {
            val buffer = ByteArray(1024)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                discovery.receive(packet)
                if (String(packet.data, 0, packet.length).trim() == "POS_DISCOVERY") {
                    val answer = "POS_RESPONSE".toByteArray()
                    discovery.send(DatagramPacket(answer, answer.size, packet.address, packet.port))
                    say("answered discovery from ${packet.address.hostAddress}")
                }
            }
        }
        val cartServer = ServerSocket(9990)
        thread(isDaemon = true) {
            while (true) {
                val client = try { cartServer.accept() } catch (e: Exception) { break }
                client.use {
                    val json = it.getInputStream().bufferedReader().readLine() ?: return@use
                    PrintWriter(it.getOutputStream(), true).println("CART_RECEIVED")
                    val cart = carts.fromJson(json)!!
                    say("received cart from ${cart.sender} (${cart.senderIp})")
                    cart.items.forEach { sale -> say("  ${sale.productName} x${sale.quantity} @ ${sale.price}") }
                }
            }
        }
        say("ready")
        System.`in`.bufferedReader().forEachLine { line ->
            when {
                line.startsWith("send ") -> {
                    val (host, items) = line.removePrefix("send ").split(" ", limit = 2)
                    Socket(host, 9990).use { socket ->
                        val cart = CartForwardRequest(
                            cartId = UUID.randomUUID().toString(), sender = "Other Till",
                            senderIp = socket.localAddress.hostAddress, items = sales.fromJson(items)!!
                        )
                        PrintWriter(socket.getOutputStream(), true).println(carts.toJson(cart))
                        say("sent cart, answer: ${socket.getInputStream().bufferedReader().readLine()}")
                    }
                }
                line == "close-cart-port" -> {
                    cartServer.close()
                    say("cart port closed")
                }
            }
        }
    }
}
