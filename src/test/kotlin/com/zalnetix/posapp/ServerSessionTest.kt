/*
 * Runs MainActivity under Robolectric against a stub POS server and checks what reaches the app
 * over its WebSocket connection: the active-users list, help navigation, announcements, a
 * malformed push, product edits from another session, a paged list that meets an early update, and
 * reconnecting after a dropped link. adminSession opens a second, independent connection as admin
 * so that server pushes can be triggered from outside the app. Most tests begin with
 * logInAndWaitForProducts, so the app holds one logged-in session before anything else happens.
 */
package com.zalnetix.posapp

import android.util.Base64
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerSessionTest {
    /**
     * Order 0 makes this the outer rule, so the server is up before the activity launches and is
     * torn down after it.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /** A second till's session, logged in as admin. */
    private fun adminSession(): WebSocket {
        // Basic credentials go in the upgrade request itself, so the login is decided when the
        // socket opens rather than by a later message.
        val request = Request.Builder().url(stub.server.url)
            .addHeader("Authorization", "Basic " + Base64.encodeToString("admin:admin123".toByteArray(), Base64.NO_WRAP)).build()
        val loggedIn = AtomicBoolean(false)
        val session = SSLUtil.createOkHttpClient(app.activity).newWebSocket(request, object : WebSocketListener() {
            // Each message overwrites the flag, so it reflects only the latest message; the wait
            // below only needs to see it true once.
            override fun onMessage(webSocket: WebSocket, text: String) = loggedIn.set(text.contains("loginResponse"))
        })
        app.waitFor("admin logged in") { loggedIn.get() }
        // The socket stays open for the rest of the test, so the admin user keeps counting as
        // online.
        return session
    }

    /**
     * Only the most recent toast is compared, so an earlier toast with the same text that has
     * since been replaced does not count.
     */
    private fun waitForToast(text: String) = app.waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun usersScreenShowsEverySessionsUser() {
        app.logInAndWaitForProducts()
        adminSession()
        app.onNodeWithContentDescription("Active Users").performClick()
        // Two users: the app's own login and the admin session opened just before.
        app.waitForText("Users online: 2")
        app.onNodeWithText("admin").assertExists()
        app.onNodeWithText("cashier").assertExists()
        app.onNodeWithContentDescription("Back").performClick()
        app.waitForText("Dashboard")
    }

    @Test
    fun helpScreenOpensAndGoesBack() {
        app.logInAndWaitForProducts()
        app.onNodeWithContentDescription("Help").performClick()
        app.onNodeWithText("List the sales of a date range with their revenue and profit.").assertExists()
        app.onNodeWithContentDescription("Back").performClick()
        app.waitForText("Dashboard")
    }

    @Test
    fun announcementsAndOtherSessionsEditsReachTheApp() {
        app.logInAndWaitForProducts()
        stub.server.announce("Shop closes at 6")
        waitForToast("Announcement: Shop closes at 6")
        // At this point the app's connection is the server's only one, so single() finds it; the
        // announcement carries no message field.
        stub.server.connections.single().send("""{"type":"announcementUpdate"}""") // with no message
        app.waitFor("error toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Error handling message: ") == true }
        val admin = adminSession()
        // A product edit from another session should be pushed to the app, which shows the new
        // name and the price 150 formatted as KES 150.00.
        admin.send("""{"type":"updateProduct","data":{"id":2,"name":"Mineral Water 1.5L","price":150.0,"stock":9,"organizationId":1}}""")
        app.waitForText("Mineral Water 1.5L")
        app.onNodeWithText("KES 150.00").assertExists()
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun productUpdatedBeforeItsPageLoadsShowsOnceAfterThePageLoads() {
        app.logInAndWaitForProducts()
        adminSession().send("""{"type":"updateProduct","data":{"id":58,"name":"Matches 20pk","price":346.0,"stock":11,"organizationId":1}}""")
        // 51 is the first page plus product 58, which is appended because its page has not been
        // loaded yet.
        app.waitFor("page 2's product appended") { app.activity.products.value.size == 51 }
        // Scrolling to the last item, index 50, is what asks for the next page.
        app.onNode(hasTestTag("productGrid")).performScrollToIndex(50)
        app.waitFor("second page") { app.activity.products.value.any { it.id == 64L } }
        app.waitForIdle()
        // Ids 1 to 64 each appear exactly once, so loading page 2 did not duplicate the product 58
        // that was appended earlier.
        assertEquals((1L..64L).toList(), app.activity.products.value.map { it.id }.sorted())
        assertEquals("Matches 20pk", app.activity.products.value.single { it.id == 58L }.name)
    }

    @Test
    fun droppedConnectionReconnectsWithTheSavedToken() {
        app.logInAndWaitForProducts()
        // Closing the sockets skips the close handshake, so the app sees a failure rather than a
        // normal close.
        stub.server.dropAll()
        waitForToast("Connection failed: Retrying...")
        // Advances the main looper by five seconds so that a reconnect scheduled there with a
        // delay can run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        waitForToast("Connected!")
        // The app may see the upgrade before the server has admitted the new connection.
        app.waitFor("one connection on the server") { stub.server.connections.size == 1 }
        app.onNodeWithText("Search products").performTextInput("bread")
        // Five results come back only if the new connection is treated as logged in, which means
        // the saved token was accepted.
        app.waitFor("search after reconnecting") { app.activity.products.value.size == 5 }
    }
}
