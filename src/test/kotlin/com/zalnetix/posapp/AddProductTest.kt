/*
 * Drives MainActivity's add-product form against a fresh stub server for each test. Rule order 0
 * starts the server and sets its URL before rule order 1 launches the app. Each test logs in,
 * waits for the first product page and the four categories, fills fields by label and presses Add.
 * It then checks both the screen and the server's stored products or categories. The cases are a
 * new category with a product, a duplicate barcode, form validation and a category name the server
 * already has.
 */
package com.zalnetix.posapp

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddProductTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private fun openAddProduct() {
        app.logInAndWaitForProducts()
        app.onNodeWithContentDescription("Add Product").performClick()
        // Waiting for exactly four categories makes sure the dropdown is filled before a test
        // picks from it or adds a fifth.
        app.waitFor("categories") { app.activity.categories.value.size == 4 }
    }

    private fun fill(vararg fields: Pair<String, String>) =
        fields.forEach { (label, value) -> app.onNodeWithText(label).performScrollTo().performTextInput(value) }

    private fun add() = app.onNodeWithText("Add").performScrollTo().performClick()

    @Test
    fun productWithANewCategoryIsAddedAndTheGridReloads() {
        openAddProduct()
        fill("New Category" to "Snacks")
        app.onNodeWithText("Add Category").performClick()
        app.waitFor("new category") { app.activity.categories.value.any { it.name == "Snacks" } }
        // The dropdown reads "Category: None" until something is chosen; clicking it opens the
        // list that now holds Snacks.
        app.onNodeWithText("Category: None").performScrollTo().performClick()
        app.onNodeWithText("Snacks").performClick()
        fill("Product Name" to "Potato Crisps", "Price" to "80", "Stock" to "24", "Barcode" to "6009999000001", "Buying Price" to "50")
        add()
        app.waitForText("Product 'Potato Crisps' added")
        app.onNodeWithText("Dashboard").assertExists()
        val saved = stub.server.products.last()
        // The product gets id 65 and category id 5, one past the 64 seeded products and the four
        // seeded categories. Category 5 is the one added a moment ago, so the link to it was kept.
        assertEquals(listOf<Any?>(65L, "Potato Crisps", 80.0, 24, 5L, 50.0), listOf(saved.id, saved.name, saved.price, saved.stock, saved.categoryId, saved.buyingPrice))
        // After the add, page 1 is reloaded and the list drops back to 50. Scrolling to index 49
        // loads the next page, where product 65 appears.
        app.waitFor("page 1 reloaded") { app.activity.products.value.size == 50 }
        app.onNode(hasTestTag("productGrid")).performScrollToIndex(49)
        app.waitFor("new product in grid") { app.activity.products.value.any { it.name == "Potato Crisps" } }
    }

    @Test
    fun duplicateBarcodeShowsTheServersMessage() {
        openAddProduct()
        fill("Product Name" to "Copy", "Price" to "10", "Stock" to "1", "Barcode" to "6001000000001")
        add()
        app.waitForText("A product with barcode 6001000000001 already exists")
        // The server still holds 64 products, so a refused barcode stores nothing.
        assertEquals(64, stub.server.products.size)
    }

    @Test
    fun formRefusesAnEmptyNameAndNonNumbers() {
        openAddProduct()
        // Add on an empty form shows the name error first; each later Add is checked against the
        // next failing field in turn.
        add()
        app.onNodeWithText("Product name is required").assertExists()
        fill("Product Name" to "Tea", "Price" to "abc", "Stock" to "1")
        add()
        app.onNodeWithText("Price must be a number").assertExists()
        // With Price now valid, the next Add reaches the Stock check, and ".5" fails because Stock
        // has to parse as a whole number.
        app.onNodeWithText("abc").performTextReplacement("12")
        fill("Stock" to ".5")
        add()
        app.onNodeWithText("Stock must be a whole number").assertExists()
        assertEquals(64, stub.server.products.size)
    }

    @Test
    fun existingCategoryNameIsRefusedByTheServer() {
        openAddProduct()
        fill("New Category" to "bakery")
        app.onNodeWithText("Add Category").performClick()
        // The server's refusal reaches the user as a toast, and the category list keeps its four
        // entries.
        app.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Category 'bakery' already exists" }
        assertEquals(4, app.activity.categories.value.size)
    }
}
