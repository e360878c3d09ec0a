/*
 * Checks the dashboard's product grid. After login the first page of 50 loads, and scrolling to
 * its end loads the rest. Search narrows the list, and clearing it brings back page one. Plus and
 * minus move units between the shown stock and the cart. The edit dialog saves to the server, and
 * logging out drops the stored token. Assertions read MainActivity's state values directly as well
 * as the semantics tree.
 */
package com.zalnetix.posapp

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zalnetix.posapp.utils.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private fun products() = app.activity.products.value

    @Test
    fun gridShowsFirstPageAndScrollingLoadsTheNext() {
        app.logInAndWaitForProducts()
        app.waitForText("Mineral Water 500ml")
        app.onNode(hasTestTag("productGrid")).performScrollToIndex(49)
        // Scrolling to the last of the 50 items loads the next page; 64 in all means the second
        // page held 14.
        app.waitFor("second page") { products().size == 64 }
        // Ids 1 to 64 in order show that the second page was appended after the first without gaps
        // or repeats.
        assertEquals((1L..64L).toList(), products().map { it.id })
    }

    @Test
    fun searchNarrowsTheGridAndClearingRestoresIt() {
        app.logInAndWaitForProducts()
        app.onNodeWithText("Search products").performTextInput("juice")
        // "juice" finds names with "Juice", so the search here ignores case.
        app.waitFor("search result") { products().map { it.name } == listOf("Orange Juice 1L", "Mango Juice 1L", "Apple Juice 1L") }
        app.onNodeWithText("juice").performTextClearance()
        // Clearing the field brings back page one rather than leaving the last search result.
        app.waitFor("first page again") { products().size == 50 && products().first().id == 1L }
    }

    @Test
    fun plusAndMinusChangeCartCountAndShownStock() {
        app.logInAndWaitForProducts()
        val stock = products().first().stock
        app.onNodeWithContentDescription("Add Mineral Water 500ml").performClick()
        app.onNodeWithContentDescription("Add Mineral Water 500ml").performClick()
        // Each plus takes one unit from the shown stock, so two clicks show stock − 2.
        app.onNodeWithText("Stock: ${stock - 2}").assertExists()
        app.onNodeWithText("In cart: 2").assertExists()
        app.onNodeWithText("2").assertExists() // the cart badge
        app.onNodeWithContentDescription("Remove Mineral Water 500ml").performClick()
        app.onNodeWithText("Stock: ${stock - 1}").assertExists()
        assertEquals(1, app.activity.cartItems.value.single().quantity)
    }

    @Test
    fun plusOnAProductWithNoStockDoesNothing() {
        app.logInAndWaitForProducts()
        val product = products().first()
        // With the app's copy set to 0 stock, the plus button must go by the shown count and add
        // nothing.
        app.activity.updateLocalProduct(product.copy(stock = 0))
        app.onNodeWithContentDescription("Add ${product.name}").performClick()
        assertTrue(app.activity.cartItems.value.isEmpty())
        app.onNodeWithText("Stock: 0").assertExists()
    }

    @Test
    fun editIsSavedOnTheServerAndShownOnTheCard() {
        app.logInAndWaitForProducts()
        app.onNodeWithContentDescription("Edit Mineral Water 500ml").performClick()
        app.onNodeWithText("Edit Product").assertExists()
        app.onNodeWithText("Name").performTextReplacement("Spring Water 500ml")
        app.onNodeWithText("Price").performTextReplacement("55.5")
        app.onNodeWithText("Save").performClick()
        app.waitForText("Spring Water 500ml")
        // 55.5 is shown with two decimals as KES 55.50.
        app.onNodeWithText("KES 55.50").assertExists()
        val saved = stub.server.products.first { it.id == 1L }
        assertEquals("Spring Water 500ml" to 55.5, saved.name to saved.price)
    }

    @Test
    fun logOutReturnsToLoginAndForgetsTheToken() {
        app.logInAndWaitForProducts()
        // The token is waited for before logging out, so its removal below is a real change.
        app.waitFor("token") { TokenManager.getToken(app.activity) != null }
        app.onNodeWithContentDescription("Log out").performClick()
        app.waitForText("Username")
        assertEquals(null, TokenManager.getToken(app.activity))
    }
}
