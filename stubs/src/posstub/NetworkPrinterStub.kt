package posstub

/*
 * Stand-in for a network receipt printer: a raw TCP listener on this machine (port 9100, as the
 * app's NetworkPrinter uses) that keeps each print job it receives and writes it to its output.
 */

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class NetworkPrinterStub(port: Int = 9100) : Closeable {
    private val server = ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))
    /** The bytes of every finished job, one per connection. */
    val jobs = CopyOnWriteArrayList<ByteArray>()

    init {
        thread(isDaemon = true, name = "printer-stub") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) {
                    val job = client.use { it.getInputStream().readBytes() }
                    jobs += job
                    println("[printer] job ${jobs.size}:\n" + String(job, Charsets.UTF_8).filter { it >= ' ' || it == '\n' })
                }
            }
        }
    }

    override fun close() = server.close()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            NetworkPrinterStub(args.firstOrNull()?.toInt() ?: 9100)
            println("Network printer stub listening on 127.0.0.1:${args.firstOrNull() ?: 9100}")
            Thread.currentThread().join()
        }
    }
}
