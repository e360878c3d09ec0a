package com.zalnetix.posapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zalnetix.posapp.utils.SettingsManager
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import posstub.NetworkPrinterStub

@RunWith(RobolectricTestRunner::class)
class SettingsPrintingTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls before clicking so that options below the visible part of the settings screen can be
     * reached.
     */
    private fun radio(index: Int) =
        app.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[index].performScrollTo().performClick()

    private fun checkbox(index: Int) =
        app.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))[index].performScrollTo().performClick()

    /**
     * Replaces rather than appends, so a field's existing value does not mix with the new one.
     */
    private fun type(label: String, text: String) = app.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun openSettings() {
        app.onNodeWithContentDescription("Settings").performClick()
        app.waitForText("Store Information")
    }

    private fun save() {
        app.onNodeWithText("Save Settings").performScrollTo().performClick()
        app.waitForText("Dashboard")
    }

    /**
     * Grants the Bluetooth permissions and makes this device the adapter's only bonded device; it
     * must run before the app lists paired devices.
     */
    private fun pairedPrinter(): BluetoothDevice {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Receipt Printer")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        return device
    }

    @Test
    fun savedSettingsComeBackAndTheBluetoothReceiptCarriesThem() {
        // Set up before login so the device is already paired when the settings screen lists
        // devices.
        val device = pairedPrinter()
        app.logInAndWaitForProducts()
        openSettings()
        type("Store Name", "Corner Shop")
        type("Address", "Main St 1")
        type("Thank You Message", "Karibu tena!")
        radio(1) // M-Pesa type: paybill
        type("Paybill Number", "123456")
        type("Account Number", "POS1")
        checkbox(1) // two copies
        app.onNodeWithText("Select Paired Device").performScrollTo().performClick()
        app.onNodeWithText("Receipt Printer").performClick()
        app.onNodeWithText("Device Selected: 00:11:22:33:44:55").assertExists()
        save()

        // After reopening, performScrollTo fails on any value that is absent, so each of these
        // scrolls acts as a check that the value was restored.
        openSettings()
        listOf("Corner Shop", "Main St 1", "Karibu tena!", "123456", "POS1").forEach {
            app.onNode(hasText(it)).performScrollTo()
        }
        app.onNodeWithText("Device Selected: 00:11:22:33:44:55").performScrollTo()
        save()

        // What the app writes to the printer's socket, read back as the printer would.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).outputStreamSink
        val printed = ByteArrayOutputStream()
        // Copying blocks until the app closes its side of the socket, so it runs on its own thread
        // and that thread ending marks the end of the print.
        val reader = thread { sink.copyTo(printed) }
        app.sell("CASH", "Mineral Water 500ml", amount = "100")
        app.waitFor("receipt printed") { !reader.isAlive }
        val receipt = printed.toString(Charsets.UTF_8)
        // With 100 paid against a 77 total, the receipt should show 23 as change; the store name
        // is expected in capitals.
        listOf("CORNER SHOP", "Main St 1", "Karibu tena!", "MPESA PAYBILL", " 123456 ", "Account: POS1", "Mineral Water",
            "KES 77.00", "KES 100.00", "KES 23.00", "Served by: cashier").forEach { assertTrue("$it in $receipt", receipt.contains(it)) }
        // The two-copies checkbox should print the whole receipt twice, so the receipt number
        // appears twice.
        assertEquals(2, Regex("Receipt No: RCP-000001").findAll(receipt).count())
    }

    @Test
    fun networkPrinterPrintsAfterTheSaleAndOnDemand() {
        // use closes the listener when the block ends, which frees port 9100 for later tests.
        NetworkPrinterStub().use { printer ->
            app.logInAndWaitForProducts()
            openSettings()
            radio(4) // network
            type("Printer IP (port 9100)", "127.0.0.1")
            save()
            app.onNodeWithContentDescription("Add Mineral Water 1L").performClick()
            app.onNodeWithContentDescription("Cart").performClick()
            app.pay("MPESA")
            app.waitForText("Receipt No: RCP-000001")
            // The first job is printed automatically after the sale; the Print button should then
            // add exactly one more job.
            app.waitFor("printed after the sale") { printer.jobs.size == 1 }
            app.onNodeWithText("Print").performScrollTo().performClick()
            app.waitFor("printed again") { printer.jobs.size == 2 }
            val receipt = String(printer.jobs[1], Charsets.UTF_8)
            listOf("Receipt No: RCP-000001", "Mineral Water   1 x 114  114.00", "KES 114.00").forEach { assertTrue("$it in $receipt", receipt.contains(it)) }
            // The reprint is a single job holding one receipt, because the copy count was left
            // unchanged in this test.
            assertEquals(1, Regex("Receipt No").findAll(receipt).count())
        }
    }

    @Test
    fun networkPrinterThatDoesNotAnswerIsReported() {
        SettingsManager.savePrinterType(app.activity, "network")
        SettingsManager.saveNetworkPrinterIp(app.activity, "127.0.0.1")
        app.logInAndWaitForProducts()
        app.onNodeWithContentDescription("Add Mineral Water 1L").performClick()
        app.onNodeWithContentDescription("Cart").performClick()
        app.pay("BANK")
        app.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Failed to connect to network printer" }
    }

    @Test
    fun discoveredNetworkPrinterFillsTheIp() {
        app.logInAndWaitForProducts()
        openSettings()
        radio(4)
        app.onNodeWithContentDescription("Search Network").performScrollTo().performClick()
        app.onNodeWithText("Searching for printers...").assertExists()
        val nsd = shadowOf(app.activity.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "Kitchen Printer"; serviceType = "_pdl-datastream._tcp." }
        // Plays the part of the system: it tells the single registered discovery listener that a
        // printer service was found.
        nsd.getDiscoveryListeners("_pdl-datastream._tcp.")!!.single().onServiceFound(found)
        // Resolution gives the service a host, and that host's address is what should fill the IP
        // field.
        nsd.getResolveListeners(found)!!.single().onServiceResolved(found.apply { host = InetAddress.getByName("127.0.0.2") })
        app.waitForText("Kitchen Printer")
        app.onNodeWithText("Kitchen Printer").performClick()
        app.onNodeWithText("127.0.0.2").assertExists()
        app.onNodeWithText("Select Network Printer").assertDoesNotExist()
        // Once a printer is picked, discovery should be stopped, so no discovery listener remains
        // registered.
        assertTrue(nsd.getDiscoveryListeners("_pdl-datastream._tcp.").isNullOrEmpty())
        app.onNodeWithContentDescription("Search Network").assertExists() // the spinner is gone

        // A discovery that fails to start: the manager drops its listener, then tells it. The search can start again.
        app.onNodeWithContentDescription("Search Network").performClick()
        val listener = nsd.getDiscoveryListeners("_pdl-datastream._tcp.")!!.single()
        // Removing the listener first matches the order described above, so the app's failure
        // handling runs with no discovery active.
        app.activity.getSystemService(NsdManager::class.java)!!.stopServiceDiscovery(listener)
        listener.onStartDiscoveryFailed("_pdl-datastream._tcp.", NsdManager.FAILURE_INTERNAL_ERROR)
        app.onNodeWithContentDescription("Search Network").assertExists()
    }
}
