/*
 * Checks login against the stub server. Good credentials keep a token and reach the dashboard. A
 * wrong password shows an error without a token. A host name the server's certificate does not
 * carry is refused. An empty field is caught before any connection is made.
 */
package com.zalnetix.posapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zalnetix.posapp.utils.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun goodCredentialsReachTheDashboardAndKeepTheToken() {
        app.logIn()
        app.waitFor("token") { TokenManager.getToken(app.activity) != null }
        app.waitForText("Dashboard")
        assertTrue(TokenManager.getToken(app.activity)!!.isNotBlank())
        assertEquals("cashier", app.activity.currentUser.value)
    }

    @Test
    fun wrongPasswordShowsLoginFailed() {
        app.logIn(password = "wrong")
        app.waitForText("Login failed")
        assertNull(TokenManager.getToken(app.activity))
    }

    @Test
    fun serverUnderANameItsCertificateDoesNotCarryIsRefused() {
        // Set after the rule has set its own URL, this points the app at the same server under
        // another host name before login.
        System.setProperty("pos.server.url", stub.server.url.replace("127.0.0.1", "loopback-alias"))
        app.logIn()
        // The refused TLS connection shows as the general connection-failure toast, and no token
        // is kept.
        app.waitFor("refused") { ShadowToast.getTextOfLatestToast() == "Connection failed: Retrying..." }
        assertNull(TokenManager.getToken(app.activity))
    }

    @Test
    fun emptyFieldIsRefusedByTheForm() {
        app.onNodeWithText("Username").performTextInput("cashier")
        app.onNodeWithText("Login").performClick()
        app.onNodeWithText("Please enter username and password").assertExists()
        // The clock moves on 1 s so that any delayed request would have started, and the server
        // still has no connections.
        app.mainClock.advanceTimeBy(1000)
        assertTrue(stub.server.connections.isEmpty())
    }
}
