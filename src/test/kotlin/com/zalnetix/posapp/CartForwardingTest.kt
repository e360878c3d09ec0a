/*
 * Tests sending a cart between two tills over the local network. OtherTillRule runs a script that
 * starts the second till in its own network namespace, collects every line it prints into output,
 * and takes commands on its standard input. The rules run in order: the server first, the other
 * till second and the app last, so both exist before MainActivity launches. The tests cover
 * discovery and forwarding, an error when the other till's cart port is closed, and a received
 * cart that is either added to or replaces this till's cart.
 */
package com.zalnetix.posapp

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The other till's stand-in, in its own network namespace (stubs/till/start-till.sh). */
class OtherTillRule : ExternalResource() {
    private lateinit var process: Process
    val output = CopyOnWriteArrayList<String>()

    override fun before() {
        // Merging stderr into stdout puts the script's error messages into output too, and the
        // start-up failure message then shows them.
        process = ProcessBuilder("bash", "stubs/till/start-till.sh").redirectErrorStream(true).start()
        // A daemon thread drains the output so the process does not stall on a full pipe and the
        // thread does not keep the JVM alive; CopyOnWriteArrayList lets the test read the list
        // while the thread appends.
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { output += it } }
        val deadline = System.currentTimeMillis() + 20_000
        // Start-up waits for a line that is exactly "ready", polling every 50 ms for up to 20 s,
        // and fails early if the process exits.
        while ("ready" !in output) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "other till did not start: $output" }
            Thread.sleep(50)
        }
    }

    /**
     * Each command is one line on the process's stdin, flushed at once so the script receives it
     * straight away.
     */
    fun command(line: String) = process.outputStream.run { write("$line\n".toByteArray()); flush() }

    override fun after() = process.destroy()
}

@RunWith(RobolectricTestRunner::class)
class CartForwardingTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val till = OtherTillRule()
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    /**
     * The shown stock, which falls as units go into this till's cart.
     */
    private fun stock(id: Long) = app.activity.products.value.first { it.id == id }.stock

    /** This till's Wi-Fi is the veth link to the other till: 10.213.0.1/24. */
    private fun onTheTillsNetwork() {
        // The DHCP address and netmask set on the shadowed WifiManager are what the app sees as
        // its Wi-Fi network.
        val wifi = app.activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100D50A; netmask = 0x00FFFFFF })
    }

    private fun openForwardDialog() {
        onTheTillsNetwork()
        app.logInAndWaitForProducts()
        repeat(2) { app.onNodeWithContentDescription("Add Mineral Water 500ml").performClick() }
        app.onNodeWithContentDescription("Cart").performClick()
        app.onNodeWithContentDescription("Forward Bill").performClick()
        // The other till's name in the dialog shows that discovery has found it.
        app.waitForText("other-till")
    }

    @Test
    fun cartIsForwardedToTheTillFoundOnTheNetwork() {
        openForwardDialog()
        app.onNodeWithText("10.213.0.2").assertExists()
        app.onNodeWithText("other-till").performClick()
        app.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Cart forwarded to other-till" }
        // The other till prints each received line in this form, so the print shows that the cart
        // arrived with its quantity and price.
        app.waitFor("the other till's print") { "  Mineral Water 500ml x2 @ 77.0" in till.output }
    }

    @Test
    fun tillThatDoesNotTakeTheCartGivesAnError() {
        openForwardDialog()
        till.command("close-cart-port")
        // The till confirms the close before the click, so the forward meets a closed port.
        app.waitFor("port closed") { "cart port closed" in till.output }
        app.onNodeWithText("other-till").performClick()
        app.waitFor("error toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Error: ") == true }
    }

    @Test
    fun cartFromAnotherTillIsAddedOrReplacesTheCart() {
        app.logInAndWaitForProducts()
        // Read before anything is in the cart, so after Replace the 1L product's stock should be
        // back at this value.
        val litre = stock(2)
        app.onNodeWithContentDescription("Add Mineral Water 1L").performClick()
        // Read after one 1L bottle went into the cart; product 1 is untouched so far.
        val water = stock(1)
        val items = """[{"name":"Mineral Water 500ml","price":77.0,"quantity":3}]"""

        till.command("send 10.213.0.1 $items")
        app.waitForText("Cart from Other Till")
        app.onNodeWithText("Mineral Water 500ml x3 @ 77.00").assertExists()
        app.onNodeWithText("Add to cart").performClick()
        // Add to cart keeps the existing 1L line and appends three of product 1, found by name
        // among the loaded products, taking 3 off its shown stock.
        assertEquals(listOf(2L to 1, 1L to 3), app.activity.cartItems.value.map { it.product.id to it.quantity })
        assertEquals(water - 3, stock(1))

        till.command("send 10.213.0.1 $items")
        app.waitForText("Cart from Other Till")
        app.onNodeWithText("Replace cart").performClick()
        assertEquals(listOf(1L to 3), app.activity.cartItems.value.map { it.product.id to it.quantity })
        // Replace drops the 1L line and returns its stock, while product 1 stays at water − 3, so
        // the three forwarded units are counted once, not twice.
        assertEquals(water - 3, stock(1))
        assertEquals(litre, stock(2))
        // Once the incoming cart is answered, it is cleared.
        assertEquals(null, app.activity.incomingCart.value)

        // A name not on the loaded page cannot be matched, so it is skipped with a toast and the
        // cart is left unchanged.
        till.command("""send 10.213.0.1 [{"name":"Matches 10pk","price":173.0,"quantity":1}]""") // not on the loaded page
        app.waitForText("Cart from Other Till")
        app.onNodeWithText("Add to cart").performClick()
        app.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Not found on this till, not added: Matches 10pk" }
        assertEquals(listOf(1L to 3), app.activity.cartItems.value.map { it.product.id to it.quantity })
    }
}
