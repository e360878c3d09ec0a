/*
 * Prints formatted sales receipts on a paired Bluetooth printer over a socket. The caller lists
 * bonded devices, connects to one, then calls printReceipt, which sends one copy or two, depending
 * on a setting, through performPrint. performPrint builds each copy from shop details and payment
 * settings read from SettingsManager, mixing raw command bytes with UTF-8 text written to the
 * shared output stream. connectToDevice must succeed before printing, because the stream it stores
 * is the only sign of a connection that printReceipt checks.
 */
package com.zalnetix.posapp.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.widget.Toast
import com.zalnetix.posapp.data.CartItem
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class BluetoothPrinter(private val context: Context) {

    /**
     * Null when the device has no Bluetooth adapter; getPairedDevices then returns an empty list.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Both are set by connectToDevice and closed by disconnect; every write goes through
     * outputStream.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null

    companion object {
        private val PRINTER_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Characters per printed row, used for the rule lines and for centering.
     */
    private val LINE_WIDTH = 32
    /**
     * Matches the %-14s name column, so names up to this length fit on one row.
     */
    private val ITEM_NAME_MAX = 14

    /**
     * Written raw through sendBytes between pieces of text to switch the printer's layout and
     * style.
     */
    private val ESC_INIT       = byteArrayOf(0x1B, 0x40)
    private val ESC_ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
    private val ESC_ALIGN_LEFT   = byteArrayOf(0x1B, 0x61, 0x00)
    private val ESC_BOLD_ON      = byteArrayOf(0x1B, 0x45, 0x01)
    private val ESC_BOLD_OFF     = byteArrayOf(0x1B, 0x45, 0x00)
    private val GS_DOUBLE_SIZE_ON  = byteArrayOf(0x1D, 0x21, 0x11)
    private val GS_DOUBLE_SIZE_OFF = byteArrayOf(0x1D, 0x21, 0x00)

    @SuppressLint("MissingPermission")
    fun getPairedDevices(): List<BluetoothDevice> {
        // Returns an empty list when there is no adapter or the bonded set is null.
        return bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
    }

    @SuppressLint("MissingPermission")
    fun connectToDevice(device: BluetoothDevice): Boolean {
        // Returns true only when connect() finished without an IOException. Other exception types
        // are not caught and reach the caller.
        return try {
            bluetoothSocket = device.createRfcommSocketToServiceRecord(PRINTER_UUID)
            bluetoothSocket?.connect()
            outputStream   = bluetoothSocket?.outputStream
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun disconnect() {
        try {
            outputStream?.close()
            bluetoothSocket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    // ─────────────────────────────────────────────────────
    // Entry point – prints once or twice depending on setting
    // ─────────────────────────────────────────────────────
    fun printReceipt(
        sales: List<CartItem>,
        total: Double,
        receiptNumber: String?,
        amountPaid: Double,
        change: Double,
        cashierName: String?
    ) {
        // A null stream means connectToDevice has never succeeded, so nothing is sent.
        if (outputStream == null) {
            Toast.makeText(context, "Printer not connected", Toast.LENGTH_SHORT).show()
            return
        }

        val printCount = if (SettingsManager.isDoubleReceiptPrint(context)) 2 else 1

        repeat(printCount) { copyIndex ->
            performPrint(sales, total, receiptNumber, amountPaid, change, cashierName)
            // Separator line between the two copies
            if (copyIndex < printCount - 1) {
                // Sent only between copies. With 2 copies, copyIndex 0 is less than 1, so one
                // separator follows the first copy.
                sendText("\n\n" + "-".repeat(LINE_WIDTH) + "\n\n")
            }
        }
    }

    // ─────────────────────────────────────────────────────
    // Core print logic (called once per copy)
    // ─────────────────────────────────────────────────────
    private fun performPrint(
        sales: List<CartItem>,
        total: Double,
        receiptNumber: String?,
        amountPaid: Double,
        change: Double,
        cashierName: String?
    ) {
        // sendText and sendBytes catch their own IOExceptions, so this catch only sees failures
        // from the direct write of ESC_INIT and from flush.
        try {
            // Empty settings fall back to fixed placeholder text, so the header always has three
            // lines.
            val companyName     = SettingsManager.getCompanyName(context).ifEmpty { "DEMO POS" }
            val address         = SettingsManager.getAddress(context).ifEmpty { "KENYA" }
            val contactInfo     = SettingsManager.getContactInfo(context).ifEmpty { "Phone: +000 000 0000" }
            val thankYouMessage = SettingsManager.getThankYouMessage(context)
            val mpesaType       = SettingsManager.getMpesaType(context)
            val showMpesa       = SettingsManager.showMpesaOnReceipt(context)

            // Formatted once for each copy, so two copies can show times a second or so apart.
            val dateStr = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date())

            // ── Header ───────────────────────────────────
            outputStream?.write(ESC_INIT)
            sendBytes(ESC_ALIGN_CENTER)
            sendBytes(ESC_BOLD_ON)
            sendText("${companyName.uppercase()}\n")
            sendBytes(ESC_BOLD_OFF)
            sendText("$address\n")
            sendText("$contactInfo\n")
            sendText("Date: $dateStr\n")
            if (!receiptNumber.isNullOrEmpty()) sendText("Receipt No: $receiptNumber\n")
            sendBytes(ESC_ALIGN_LEFT)

            // ── Items ────────────────────────────────────
            sendText("-".repeat(LINE_WIDTH) + "\n")
            sendBytes(ESC_BOLD_ON)
            // The widths 14 + 1 + 3 + 1 + 13 add up to LINE_WIDTH (32), lining the headings up
            // with the item columns.
            sendText(String.format("%-14s %3s %13s\n", "Item", "Qty", "Total"))
            sendBytes(ESC_BOLD_OFF)
            sendText("-".repeat(LINE_WIDTH) + "\n")

            sales.forEach { cartItem ->
                val name = cartItem.product.name
                val qty  = cartItem.quantity
                val unit = cartItem.product.price
                val line = qty * unit
                if (name.length <= ITEM_NAME_MAX) {
                    // The row is 31 characters wide, and the unit price is rounded to a whole
                    // number. Example: "Bread", 2 at 55.0 gives "Bread" padded to 14, then " 2 x
                    // 55  110.00". Larger numbers widen the row past the line.
                    sendText(String.format("%-14s %2d x%4.0f %7.2f\n", name, qty, unit, line))
                } else {
                    // Names of up to 28 characters split into two lines. Longer names come back as
                    // one truncated line, so the loop below does not run.
                    val lines = wrapProductName(name, ITEM_NAME_MAX).split("\n")
                    sendText(String.format("%-14s %2d x%4.0f %7.2f\n", lines[0], qty, unit, line))
                    for (i in 1 until lines.size) {
                        // Extra lines are indented two spaces and padded to 30, which fills the
                        // 32-character row.
                        sendText(String.format("  %-30s\n", lines[i]))
                    }
                }
            }

            // ── Totals ───────────────────────────────────
            sendText("-".repeat(LINE_WIDTH) + "\n")
            sendBytes(ESC_BOLD_ON)
            // The label is 18 wide and the value is right-aligned in 13. "KES 1250.00" takes 11 of
            // those 13 characters.
            sendText(String.format("%-18s %13s\n", "TOTAL:",        String.format("KES %.2f", total)))
            sendText(String.format("%-18s %13s\n", "AMOUNT PAID:",  String.format("KES %.2f", amountPaid)))
            sendText(String.format("%-18s %13s\n", "CHANGE:",       String.format("KES %.2f", change)))
            sendBytes(ESC_BOLD_OFF)
            sendText("-".repeat(LINE_WIDTH) + "\n")

            if (!cashierName.isNullOrEmpty()) {
                sendText("Served by: $cashierName\n")
            }

            // ── Footer ───────────────────────────────────
            sendText("\n")
            sendBytes(ESC_ALIGN_CENTER)
            // Printed even when the setting is empty, which leaves a blank line.
            sendText("$thankYouMessage\n")   // comes from settings
            sendText("Visit Again!\n")

            // ── M-Pesa block ─────────────────────────────
            if (showMpesa && mpesaType != "none") {
                sendText("\n")
                sendText("=".repeat(LINE_WIDTH) + "\n")
                when (mpesaType) {
                    "paybill" -> {
                        val pb     = SettingsManager.getPaybillNumber(context)
                        val biz    = SettingsManager.getPaybillBusiness(context)
                        val acct   = SettingsManager.getPaybillAccount(context)
                        // When no number is set, nothing is printed between the rule lines.
                        if (pb.isNotEmpty()) {
                            sendBytes(ESC_BOLD_ON)
                            sendText("MPESA PAYBILL\n")
                            sendBytes(GS_DOUBLE_SIZE_ON)
                            sendText(" $pb \n")
                            sendBytes(GS_DOUBLE_SIZE_OFF)
                            if (biz.isNotEmpty())  sendText("$biz\n")
                            if (acct.isNotEmpty()) sendText("Account: $acct\n")
                        }
                    }
                    "till" -> {
                        val tn  = SettingsManager.getTillNumber(context)
                        val biz = SettingsManager.getTillBusiness(context)
                        if (tn.isNotEmpty()) {
                            sendBytes(ESC_BOLD_ON)
                            sendText("MPESA TILL NUMBER\n")
                            sendBytes(GS_DOUBLE_SIZE_ON)
                            sendText(" $tn \n")
                            sendBytes(GS_DOUBLE_SIZE_OFF)
                            if (biz.isNotEmpty()) sendText("$biz\n")
                        }
                    }
                }
                sendText("=".repeat(LINE_WIDTH) + "\n")
            }

            // ── Feed ─────────────────────────────────────
            sendText("\n\n\n\n\n")
            // Pushes out any buffered bytes. A failure here is reported by the Toast in the catch
            // below.
            outputStream?.flush()

        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(context, "Printing failed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * When the name has 15 to 28 characters, the break happens at the last space in the first 14
     * characters if that space is at index 10 or later; otherwise the name is cut at 14. "Fresh
     * Cream Yoghurt" becomes "Fresh Cream" / "Yoghurt". "Chocolate Milk 500ml" has its space at 9,
     * so it is cut into "Chocolate Milk" / " 500ml". A longer name is cut to 13 characters and
     * ends in ".".
     */
    private fun wrapProductName(productName: String, maxLength: Int): String {
        if (productName.isEmpty()) return ""
        if (productName.length <= maxLength) return productName
        if (productName.length <= maxLength * 2) {
            val part1 = productName.substring(0, maxLength)
            val lastSpace = part1.lastIndexOf(' ')
            return if (lastSpace > maxLength - 5) {
                "${productName.substring(0, lastSpace)}\n${productName.substring(lastSpace + 1)}"
            } else {
                "$part1\n${productName.substring(maxLength)}"
            }
        }
        return "${productName.substring(0, maxLength - 1)}."
    }

    /**
     * Adds left padding only, rounded down: "HELLO" (5 characters) gets (32 - 5) / 2 = 13 spaces.
     * Text as wide as the line or wider is returned unchanged.
     */
    private fun centerText(text: String): String {
        if (text.length >= LINE_WIDTH) return text
        val padding = (LINE_WIDTH - text.length) / 2
        return " ".repeat(padding) + text
    }

    private fun sendText(text: String) {
        // The text is sent as UTF-8. A write error is logged and ignored, so the rest of the
        // receipt is still sent.
        try { outputStream?.write(text.toByteArray(Charsets.UTF_8)) } catch (e: IOException) { e.printStackTrace() }
    }

    private fun sendBytes(bytes: ByteArray) {
        try { outputStream?.write(bytes) } catch (e: IOException) { e.printStackTrace() }
    }
}
