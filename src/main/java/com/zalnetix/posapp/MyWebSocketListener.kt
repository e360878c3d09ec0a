/*
 * Receives every text frame from the point-of-sale server's WebSocket and turns each reply into
 * changes to the state held by MainActivity, plus navigation through the NavHostController.
 * onMessage decodes the frame and picks a handler, either by its shape, by the generic "status"
 * field or by its "type" field. Each handler reads the payload with org.json or Moshi and writes
 * the result into the activity's observable values, such as products, categories, the cart and the
 * error message. The connection callbacks show a toast and start or stop the activity's
 * reconnection loop.
 */
package com.zalnetix.posapp

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import com.zalnetix.posapp.data.Category
import com.zalnetix.posapp.data.Product
import com.zalnetix.posapp.data.ProductsResponse
import com.zalnetix.posapp.data.SaleReport
import com.zalnetix.posapp.utils.TokenManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class MyWebSocketListener(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val moshi: Moshi
) : WebSocketListener() {

    /**
     * A successful handshake ends any reconnection attempts that onFailure or onClosed started.
     */
    override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
        activity.runOnUiThread {
            Toast.makeText(activity, "Connected!", Toast.LENGTH_SHORT).show()
            activity.stopReconnection()
        }
    }

    /**
     * OkHttp calls this on its own thread, so every step that touches the UI is posted through
     * runOnUiThread.
     */
    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            // A frame that is a bare JSON array is taken to be the sales report. It is decoded
            // here, on the socket thread, and not posted to the UI thread.
            if (text.trim().startsWith("[")) {
                handleSalesReport(text)
                return
            }

            // These three reads run on the socket thread. A frame that is not a JSON object throws
            // here and is caught by the outer catch; optString gives an empty string for a missing
            // field.
            val jsonObject = JSONObject(text)
            val type = jsonObject.optString("type")
            val status = jsonObject.optString("status")

            // This block runs later on the UI thread, so it needs its own try. The outer catch
            // cannot see exceptions thrown inside it.
            activity.runOnUiThread {
                try {
                    // First check the generic "status" field when no "type" is given
                    if (type.isNullOrEmpty() && status != null) {
                        // Only a frame with no "type" reaches these checks. A status other than
                        // these four falls through to the when below, where an empty type matches
                        // no branch, so the frame is ignored.
                        if (status == "success") {
                            val msg = jsonObject.optString("message", "Operation successful")
                            handleGenericSuccess(msg)
                            return@runOnUiThread
                        }
                        if (status == "ok") {
                            val msg = jsonObject.optString("message", "Operation successful")
                            handleGenericSuccess(msg)
                            return@runOnUiThread
                        }
                        if (status == "fail" || status == "error") {
                            val msg = jsonObject.optString("message", "An error occurred")
                            activity.errorMessage.value = msg
                            return@runOnUiThread
                        }
                    }

                    // Then dispatch on the "type" field
                    when (type) {
                        "success" -> {
                            val msg = jsonObject.optString("message", "Success")
                            handleGenericSuccess(msg)
                        }
                        "loginResponse" -> handleLoginResponse(text)
                        "activeUsers" -> handleActiveUsersResponse(jsonObject)
                        "products", "searchProductResult" -> handleProductsResponse(text)
                        "salesResponse" -> handleSalesResponse(jsonObject)
                        "addProductResponse" -> handleAddProductResponse(jsonObject)
                        "error" -> {
                            val msg = jsonObject.optString("message", "An error occurred")
                            activity.errorMessage.value = msg
                        }
                        "getCategoriesResponse" -> handleGetCategoriesResponse(text)
                        "announcementUpdate" -> Toast.makeText(activity, "Announcement: ${jsonObject.getString("message")}", Toast.LENGTH_LONG).show()
                        "addCategoryResponse" -> handleAddCategoryResponse(jsonObject)
                        "productUpdate" -> handleProductUpdate(text)
                        "findProductByBarcodeResult" -> handleFindProductByBarcodeResult(text)
                    }
                } catch (e: Exception) {
                    // A reply that lacks a field or does not decode is reported here, on the UI thread.
                    Toast.makeText(activity, "Error handling message: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // The outer catch covers failures before anything was posted, such as invalid JSON or
            // a failed sales-report decode.
            activity.runOnUiThread {
                Toast.makeText(activity, "Error handling message: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Shows a success message; on the add-product screen, also returns and reloads products
    private fun handleGenericSuccess(message: String) {
        // Check if we are currently on the AddProduct screen
        val currentRoute = navController.currentDestination?.route

        // On the add-product screen, a success closes that screen, shows a dialog and reloads the
        // first page of 50 products. It does not show a toast.
        if (currentRoute == "addProduct") {
            navController.popBackStack() // Go back
            activity.successMessage.value = message
            activity.showSuccessDialog.value = true
            activity.getProducts(1, 50) // Refresh list

            // The dialog is hidden after 2000 ms by a callback posted to the main looper. The
            // dialog flag is reset even if the user has navigated away by then.
            Handler(Looper.getMainLooper()).postDelayed({
                activity.showSuccessDialog.value = false
            }, 2000)
        } else {
            // Just toast for other screens
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleAddProductResponse(jsonObject: JSONObject) {
        // Either form counts as success: a boolean "success": true or "status": "success". An
        // empty or missing message falls back to a fixed text.
        val success = jsonObject.optBoolean("success", false) || jsonObject.optString("status") == "success"
        val message = jsonObject.optString("message", "")

        if (success) {
            val finalMsg = if (message.isNotEmpty()) message else "Product added successfully!"
            handleGenericSuccess(finalMsg)
        } else {
            activity.errorMessage.value = if (message.isNotEmpty()) message else "Failed to add product"
        }
    }

    private fun handleActiveUsersResponse(jsonObject: JSONObject) {
        val count = jsonObject.getInt("count")
        val usersArray = jsonObject.getJSONArray("users")
        val usersList = mutableListOf<String>()
        for (i in 0 until usersArray.length()) {
            usersList.add(usersArray.getString(i))
        }
        activity.runOnUiThread {
            activity.activeUsers.value = usersList
            activity.activeUsersCount.value = count
        }
    }

    /**
     * Handles a barcode lookup. The matching product is cached locally and added straight to the
     * cart.
     */
    private fun handleFindProductByBarcodeResult(text: String) {
        val json = JSONObject(text)
        // isNull is true both when "product" is absent and when it is JSON null. Either case ends
        // with a not-found toast.
        if (json.isNull("product")) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Product not found", Toast.LENGTH_SHORT).show()
            }
            return
        }

        val productJson = json.getJSONObject("product")
        // The product is built by hand from id, name, price, stock and barcode. organizationId is
        // set to 0 and the other fields to null, because the reply does not carry them.
        val product = Product(
            id = productJson.getLong("id"),
            name = productJson.getString("name"),
            price = productJson.getDouble("price"),
            stock = productJson.getInt("stock"),
            barcode = productJson.optString("barcode"),
            organizationId = 0L,
            categoryId = null,
            buyingPrice = null,
            wholesalePrice = null
        )

        activity.runOnUiThread {
            activity.updateLocalProduct(product)
            activity.addToCart(product)
            Toast.makeText(activity, "${product.name} added to cart", Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleGetCategoriesResponse(text: String) {
        val listType = Types.newParameterizedType(List::class.java, Category::class.java)
        val adapter: JsonAdapter<List<Category>> = moshi.adapter(listType)
        // getString returns the "categories" array as JSON text, which Moshi then decodes into the
        // list. A null result leaves the current categories unchanged.
        val categories = adapter.fromJson(JSONObject(text).getString("categories"))
        if (categories != null) activity.categories.value = categories
    }

    private fun handleAddCategoryResponse(jsonObject: JSONObject) {
        val success = jsonObject.getBoolean("success")
        val message = jsonObject.getString("message")
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        // getBoolean and getString throw if either field is missing; the UI-thread catch reports
        // this. Only on success is the category list requested again.
        if (success) activity.getCategories()
    }

    private fun handleSalesReport(text: String) {
        val listType = Types.newParameterizedType(List::class.java, SaleReport::class.java)
        val adapter: JsonAdapter<List<SaleReport>> = moshi.adapter(listType)
        val report = adapter.fromJson(text)
        if (report != null) activity.salesReport.value = report
    }

    private fun handleProductUpdate(text: String) {
        // The whole frame, including its "type" field, is decoded as a Product. The local copy
        // with the same product is then replaced by updateLocalProduct.
        val adapter: JsonAdapter<Product> = moshi.adapter(Product::class.java)
        val product = adapter.fromJson(text)
        if (product != null) activity.updateLocalProduct(product)
    }

    private fun handleSalesResponse(jsonObject: JSONObject) {
        // optString gives "" for a missing field. For a JSON null it gives the text "null", which
        // is why the check below rejects "null" as well as "" and "N/A".
        val receiptNumber = jsonObject.optString("receiptNumber")

        // Only a valid receipt number means the sale went through
        if (receiptNumber.isNotEmpty() && receiptNumber != "N/A" && receiptNumber != "null") {
            // The cart is read before onSaleComplete, so the receipt gets the items that were
            // actually sold.
            val saleCartItems = activity.cartItems.value
            activity.onSaleComplete(receiptNumber, saleCartItems)

            // The back stack is popped down to the dashboard, which is kept. launchSingleTop stops
            // a second receipt screen being stacked on a repeated reply.
            navController.navigate("receipt") {
                popUpTo("dashboard") { inclusive = false }
                launchSingleTop = true
            }
        } else {
            // Otherwise the sale failed: show the server's message
            val msg = jsonObject.optString("message", "Unknown error occurred")
            activity.errorMessage.value = "Sale Failed: $msg"
        }
    }

    private fun handleLoginResponse(text: String) {
        val adapter = moshi.adapter(Map::class.java)
        val response = adapter.fromJson(text)
        // The reply is decoded as an untyped map. The token is saved only when it is a string; a
        // success without one still navigates.
        if (response?.get("status") == "success") {
            (response["token"] as? String)?.let { token ->
                TokenManager.saveToken(activity, token)
            }
            navController.navigate("dashboard")
            activity.getProducts(1, 50)
        } else {
            activity.errorMessage.value = "Login failed"
        }
    }

    private fun handleProductsResponse(text: String) {
        val adapter: JsonAdapter<ProductsResponse> = moshi.adapter(ProductsResponse::class.java)
        val response = adapter.fromJson(text)
        if (response != null) {
            // Page 1 replaces the list. A later page adds only products whose id is not already
            // shown. For example, if ids 1, 2 and 3 are shown and page 2 brings 3 and 4, only 4 is
            // added.
            if (response.page == 1) activity.products.value = response.products
            else activity.products.value += response.products.filter { p -> activity.products.value.none { it.id == p.id } }
            // An empty page turns off further loading. A page that only repeated ids still keeps
            // loading on.
            activity.canLoadMore.value = response.products.isNotEmpty()
            activity.isLoading.value = false
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
        activity.runOnUiThread {
            Toast.makeText(activity, "Connection failed: Retrying...", Toast.LENGTH_SHORT).show()
            // Every failure, whatever its cause, shows a toast and asks the activity to schedule
            // another connection.
            activity.scheduleReconnection()
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        activity.runOnUiThread {
            // A normal close (code 1000) with this exact reason is a logout. It clears the token
            // and clears the back stack up to and including the start destination, so Back cannot
            // return to signed-in screens.
            if (code == 1000 && reason == "Logout successful") {
                TokenManager.clearToken(activity)
                navController.navigate("login") {
                    popUpTo(navController.graph.findStartDestination().id) { inclusive = true }
                }
            } else if (code != 1000) {
                // A normal close with any other reason does nothing. Only a non-1000 close code
                // starts a reconnection.
                Toast.makeText(activity, "Disconnected: Retrying...", Toast.LENGTH_SHORT).show()
                activity.scheduleReconnection()
            }
        }
    }
}
