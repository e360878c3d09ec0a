/*
 * Exercises the cart and checkout path against the stub server. cartOfTwoLines fills a cart with
 * two lines worth 268.00, and the tests then edit quantities, clear the cart, pay by each method
 * and share the receipt as a PDF. Stock is read two ways. stock() is the count the app shows,
 * which falls as units go into the cart. serverStock() is the server's own count, which falls when
 * a sale is recorded. Receipts number from RCP-000001 because each test gets a new server.
 */
package com.zalnetix.posapp

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CartCheckoutTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private fun stock(id: Long) = app.activity.products.value.first { it.id == id }.stock
    private fun serverStock(id: Long) = stub.server.products.first { it.id == id }.stock

    /** Logs in, puts 2 × product 1 (77.00) and 1 × product 2 (114.00) in the cart and opens it. */
    private fun cartOfTwoLines() {
        app.logInAndWaitForProducts()
        repeat(2) { app.onNodeWithContentDescription("Add Mineral Water 500ml").performClick() }
        app.onNodeWithContentDescription("Add Mineral Water 1L").performClick()
        app.onNodeWithContentDescription("Cart").performClick()
        // 2 × 77.00 + 114.00 = 268.00, so this also checks that the products kept their seeded
        // prices.
        app.onNodeWithText("Total: KES 268.00").assertExists()
    }

    private fun quantityField(value: String) = app.onNode(hasSetTextAction() and hasText(value))

    @Test
    fun typedQuantitiesChangeTheLineAndStockAndZeroRemovesIt() {
        cartOfTwoLines()
        // Two units already sit in the cart, so the product's full stock is the shown count plus
        // 2.
        val before = stock(1) + 2
        quantityField("2").performTextReplacement("5")
        // 5 × 77.00 = 385.00 for the line, and the shown stock falls by the same 5.
        app.onNodeWithText("KES 385.00").assertExists()
        assertEquals(before - 5, stock(1))
        quantityField("5").performTextReplacement("999") // capped at the stock
        // A quantity above the stock is capped at the full stock, before, which leaves 0 shown.
        assertEquals(before to 0, app.activity.cartItems.value.first().quantity to stock(1))
        // The field now shows the capped value, so it is found by that text.
        quantityField("$before").performTextReplacement("0")
        assertEquals(listOf(2L), app.activity.cartItems.value.map { it.product.id })
        assertEquals(before, stock(1))
        // Product 2's line with quantity 1 is the only one left, and an entry that is not a number
        // removes it as 0 would.
        quantityField("1").performTextReplacement("x") // invalid
        assertTrue(app.activity.cartItems.value.isEmpty())
    }

    @Test
    fun clearEmptiesTheCartAndRestoresStock() {
        cartOfTwoLines()
        // Expected counts add back what the cart held: 2 of product 1 and 1 of product 2.
        val expected = stock(1) + 2 to stock(2) + 1
        app.onNodeWithText("Clear Cart").performClick()
        assertTrue(app.activity.cartItems.value.isEmpty())
        assertEquals(expected, stock(1) to stock(2))
    }

    @Test
    fun cashSaleWithChangeReachesTheReceipt() {
        cartOfTwoLines()
        val serverBefore = serverStock(1)
        app.pay("CASH", "300")
        app.waitForText("Receipt No: RCP-000001")
        // Paying 300.00 on 268.00 gives 32.00 change; the receipt shows the total, amount paid,
        // change, method and the logged-in user.
        listOf("KES 268.00", "KES 300.00", "KES 32.00", "CASH", "cashier").forEach { app.onNodeWithText(it).assertExists() }
        // The server's count falls by the 2 units of product 1 once the sale is recorded.
        assertEquals(serverBefore - 2, serverStock(1))
        assertTrue(app.activity.cartItems.value.isEmpty())
        app.onNodeWithText("New Sale").performScrollTo().performClick()
        app.waitForText("Dashboard")
    }

    @Test
    fun mpesaAndBankSalesPayTheTotal() {
        cartOfTwoLines()
        app.pay("MPESA")
        app.waitForText("Receipt No: RCP-000001")
        app.onNodeWithText("MPESA").assertExists()
        // Without a cash amount, the paid figure equals the total, so 268.00 appears twice.
        assertEquals(2, app.onAllNodes(hasText("KES 268.00")).fetchSemanticsNodes().size) // total and paid
        app.onNodeWithText("New Sale").performScrollTo().performClick()
        app.onNodeWithContentDescription("Add Mineral Water 500ml").performClick()
        app.onNodeWithContentDescription("Cart").performClick()
        app.pay("BANK")
        app.waitForText("Receipt No: RCP-000002")
        // The server keeps one sale record per cart line, so the two-line MPESA sale gives two
        // entries and the one-line BANK sale gives one.
        assertEquals(listOf("MPESA", "MPESA", "BANK"), stub.server.sales.map { it["paymentMethod"] })
    }

    @Test
    fun cashBelowTheTotalIsRefused() {
        cartOfTwoLines()
        app.pay("CASH", "100")
        app.onNodeWithText("Amount paid is less than the total").assertExists()
        // No sale reaches the server when the cash falls short.
        assertTrue(stub.server.sales.isEmpty())
    }

    @Test
    fun saleOfMoreThanTheServerStockFails() {
        cartOfTwoLines()
        // Lowering product 1's server stock to 1 after 2 went into the cart makes the server
        // refuse the sale; the app's own count is left as it was.
        stub.server.products[0] = stub.server.products[0].copy(stock = 1)
        app.pay("MPESA")
        app.waitForText("Sale Failed: Insufficient stock for Mineral Water 500ml: 1 left")
        // A failed sale keeps both cart lines in place.
        assertEquals(2, app.activity.cartItems.value.size)
    }

    @Test
    fun sharePdfWritesTheReceiptAndOpensAChooser() {
        cartOfTwoLines()
        app.pay("CASH", "268")
        app.waitForText("Receipt No: RCP-000001")
        app.onNodeWithText("Share PDF").performScrollTo().performClick()
        // The PDF is expected in the app's cache directory, named after the receipt number.
        val pdf = File(app.activity.cacheDir, "receipt_RCP-000001.pdf")
        val text = PdfDocument(PdfReader(pdf)).use { PdfTextExtractor.getTextFromPage(it.firstPage) }
        // 154.00 is the 2 × 77.00 line total.
        listOf("Mineral Water 500ml", "Mineral Water 1L", "KES 154.00", "KES 268.00", "Receipt #RCP-000001").forEach {
            assertTrue("$it in $text", text.contains(it))
        }
        // Sharing starts a chooser that wraps an ACTION_SEND of type application/pdf.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf" to Intent.ACTION_SEND, send.type to send.action)
    }
}
