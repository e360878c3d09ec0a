/*
 * Shared helpers for the UI tests. StubServerRule gives each test its own server on a free port
 * and points the app at it through the pos.server.url system property. Extension functions on the
 * compose rule wait for conditions, log in, pay, and run a whole sale from the dashboard back to a
 * new sale.
 */
package com.zalnetix.posapp

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import android.os.Looper
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import posstub.PosStubServer

/** A fresh stub server for each test, with the app pointed at it. */
class StubServerRule : ExternalResource() {
    lateinit var server: PosStubServer

    override fun before() {
        // Port 0 lets the system choose a free port, and url carries the port it chose.
        server = PosStubServer(port = 0).startAndWait()
        // This has to be set before the activity rule launches the app, which is why this rule has
        // order 0 in every test class.
        System.setProperty("pos.server.url", server.url)
    }

    override fun after() = server.stop()
}

typealias PosRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun PosRule.waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) =
    try { waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() } } catch (e: Throwable) {
        throw AssertionError("waited for: $what; app state: products=${activity.products.value.size} loading=${activity.isLoading.value} err=${activity.errorMessage.value} toast=${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()} toasts=${org.robolectric.shadows.ShadowToast.shownToastCount()}", e)
    }

fun PosRule.waitForText(text: String, substring: Boolean = false) =
    waitFor(text) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun PosRule.logIn(user: String = "cashier", password: String = "cashier123") {
    onNodeWithText("Username").performTextInput(user)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Login").performClick()
}

fun PosRule.logInAndWaitForProducts() {
    logIn()
    // 50 items is a full first page.
    waitFor("first page") { activity.products.value.size == 50 }
}

/** On the cart screen: Checkout, choose the method, type the amount paid (CASH) and Pay. */
fun PosRule.pay(method: String, amount: String? = null) {
    onNodeWithText("Checkout").performClick()
    onNodeWithText(method).performClick()
    amount?.let { onNodeWithText("Amount Paid").performTextInput(it) }
    onNodeWithText("Pay").performClick()
}

/** From the dashboard: puts the named products in the cart, pays and goes back for a new sale. */
fun PosRule.sell(method: String, vararg names: String, amount: String? = null) {
    names.forEach {
        // The grid is scrolled to the card first, because cards off screen in a lazy grid are not
        // composed and cannot be clicked.
        onNode(hasTestTag("productGrid")).performScrollToNode(hasContentDescription("Add $it"))
        onNodeWithContentDescription("Add $it").performClick()
    }
    onNodeWithContentDescription("Cart").performClick()
    // The receipt number from before paying, so the wait below ends only when a new receipt is
    // issued.
    val receipts = activity.lastReceiptNumber.value
    pay(method, amount)
    waitFor("receipt") { activity.lastReceiptNumber.value != receipts }
    waitForText("New Sale")
    onNodeWithText("New Sale").performScrollTo().performClick()
    waitForText("Dashboard")
}
