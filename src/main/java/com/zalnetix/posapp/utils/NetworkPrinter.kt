package com.zalnetix.posapp.utils

import android.content.Context
import com.zalnetix.posapp.data.CartItem
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sends ESC/POS receipts over one raw TCP socket. connect must succeed before printReceipt, or
 * printReceipt sends nothing.
 */
class NetworkPrinter(private val context: Context) {

    private var socket: Socket? = null
    private var outputStream: OutputStream? = null

    // Receipt layout for thermal printers
    private val LINE_WIDTH = 32
    private val ITEM_NAME_MAX = 14  // Maximum characters for item name in table

    // ESC/POS commands for alignment and bold text
    private val ESC_INIT = byteArrayOf(0x1B, 0x40) // Initialize
    private val ESC_ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
    private val ESC_ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
    private val ESC_BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
    private val ESC_BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)

    // Increased text size commands (GS ! n)
    private val GS_DOUBLE_SIZE_ON = byteArrayOf(0x1D, 0x21, 0x11) // Double width & height
    private val GS_DOUBLE_SIZE_OFF = byteArrayOf(0x1D, 0x21, 0x00) // Normal size

    /**
     * Port 9100 is the usual raw-printing port. Any failure, including no answer within 5000 ms,
     * is logged and returns false.
     */
    fun connect(ip: String, port: Int = 9100): Boolean {
        return try {
            socket = Socket()
            // Wait max 5 seconds for connection
            socket?.connect(InetSocketAddress(ip, port), 5000)
            outputStream = socket?.getOutputStream()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun disconnect() {
        try {
            outputStream?.close()
            socket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun printReceipt(
        sales: List<CartItem>,
        total: Double,
        receiptNumber: String?,
        amountPaid: Double,
        change: Double,
        cashierName: String?
    ) {
        // When no connection is open, printing is skipped without any error.
        if (outputStream == null) return

        val isDouble = SettingsManager.isDoubleReceiptPrint(context)
        val copies = if (isDouble) 2 else 1

        // One copy, or two when double printing is on. The dashed separator goes only between
        // copies, never after the last.
        for (i in 1..copies) {
            performPrint(sales, total, receiptNumber, amountPaid, change, cashierName)
            if (i < copies) {
                val separator = "\n\n" + "-".repeat(LINE_WIDTH) + "\n\n"
                sendText(separator)
            }
        }
    }

    private fun performPrint(
        sales: List<CartItem>,
        total: Double,
        receiptNumber: String?,
        amountPaid: Double,
        change: Double,
        cashierName: String?
    ) {
        // sendText and sendBytes catch their own write errors, so this catch only sees failures
        // from the ESC_INIT write and flush. A failed line does not stop the rest of the receipt.
        try {
            // Empty settings fall back to fixed header text so the header never prints blank
            // lines.
            val companyName = SettingsManager.getCompanyName(context).ifEmpty { "SAMPLE POS" }
            val companyAddress = SettingsManager.getAddress(context).ifEmpty { "KENYA" }
            val companyInfo = SettingsManager.getContactInfo(context).ifEmpty { "Phone: +254700000000" }
            val thankYouMsg = SettingsManager.getThankYouMessage(context)
            val mpesaType = SettingsManager.getMpesaType(context)
            val showMpesaNumber = SettingsManager.showMpesaOnReceipt(context)

            val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            val currentDate = dateFormat.format(Date())

            // 1. Initialize Printer
            outputStream?.write(ESC_INIT)

            // 2. Centered Header
            sendBytes(ESC_ALIGN_CENTER)
            sendBytes(ESC_BOLD_ON)
            sendText("${companyName.uppercase()}\n")
            sendBytes(ESC_BOLD_OFF)
            sendText("$companyAddress\n")
            sendText("$companyInfo\n")
            sendText("Date: $currentDate\n")
            if (!receiptNumber.isNullOrEmpty()) {
                sendText("Receipt No: $receiptNumber\n")
            }

            // 3. Left Aligned Body
            sendBytes(ESC_ALIGN_LEFT)
            sendText("-".repeat(LINE_WIDTH) + "\n")
            sendBytes(ESC_BOLD_ON)
            // Column widths 14 + 1 + 3 + 1 + 13 add up to LINE_WIDTH (32).
            val headerLine = String.format("%-14s %3s %13s\n", "Item", "Qty", "Total")
            sendText(headerLine)
            sendBytes(ESC_BOLD_OFF)
            sendText("-".repeat(LINE_WIDTH) + "\n")

            for (item in sales) {
                val productName = item.product.name
                val qty = item.quantity
                val unitPrice = item.product.price
                val totalPrice = qty * unitPrice

                // Handle long product names with wrapping/truncation
                if (productName.length <= ITEM_NAME_MAX) {
                    // Single line for short names
                    val itemLine = String.format("%-14s %2d x%4.0f %7.2f\n", productName, qty, unitPrice, totalPrice)
                    sendText(itemLine)
                } else {
                    // Two-line format for long names
                    val wrappedName = wrapProductName(productName, ITEM_NAME_MAX)
                    val nameLines = wrappedName.split("\n")

                    // Print first line with quantity and totals
                    val firstLine = String.format("%-14s %2d x%4.0f %7.2f\n", nameLines[0], qty, unitPrice, totalPrice)
                    sendText(firstLine)

                    // Print continuation lines (without quantity and totals)
                    for (i in 1 until nameLines.size) {
                        // A continuation indented by 2 and padded to 30 fills the 32-column width.
                        val continuationLine = String.format("  %-30s\n", nameLines[i])
                        sendText(continuationLine)
                    }
                }
            }

            sendText("-".repeat(LINE_WIDTH) + "\n")

            // 4. Bold Totals
            sendBytes(ESC_BOLD_ON)
            // 18 + 1 + 13 = 32. For example, 1234.5 becomes "KES 1234.50" (11 characters),
            // right-aligned in 13.
            sendText(String.format("%-18s %13s\n", "TOTAL:", "KES %.2f".format(total)))
            sendText(String.format("%-18s %13s\n", "AMOUNT PAID:", "KES %.2f".format(amountPaid)))
            sendText(String.format("%-18s %13s\n", "CHANGE:", "KES %.2f".format(change)))
            sendBytes(ESC_BOLD_OFF)
            sendText("-".repeat(LINE_WIDTH) + "\n")

            if (!cashierName.isNullOrEmpty()) {
                val cashierLine = "Served by: $cashierName"
                sendText("$cashierLine\n")
            }

            sendText("\n")

            // 5. Centered Footer
            sendBytes(ESC_ALIGN_CENTER)
            sendText("$thankYouMsg\n")
            sendText("Visit Again!\n")

            // mpesaType is matched against the literals "none", "paybill" and "till". Any other
            // value, or an empty number, prints the two "=" rules with nothing between them.
            if (showMpesaNumber && mpesaType != "none") {
                sendText("\n")
                sendText("=".repeat(LINE_WIDTH) + "\n")

                if (mpesaType == "paybill") {
                    val paybillNum = SettingsManager.getPaybillNumber(context)
                    val paybillBusiness = SettingsManager.getPaybillBusiness(context)
                    val paybillAccount = SettingsManager.getPaybillAccount(context)

                    if (paybillNum.isNotEmpty()) {
                        sendBytes(ESC_BOLD_ON)
                        sendText("MPESA PAYBILL\n")
                        // Double width halves the characters per line. The spaces around the
                        // number are part of the printed text.
                        sendBytes(GS_DOUBLE_SIZE_ON)
                        sendText(" $paybillNum \n")
                        sendBytes(GS_DOUBLE_SIZE_OFF)
                        if (paybillBusiness.isNotEmpty()) {
                            sendText("$paybillBusiness\n")
                        }
                        if (paybillAccount.isNotEmpty()) {
                            sendText("Account: $paybillAccount\n")
                        }
                    }
                } else if (mpesaType == "till") {
                    val tillNum = SettingsManager.getTillNumber(context)
                    val tillBusiness = SettingsManager.getTillBusiness(context)

                    if (tillNum.isNotEmpty()) {
                        sendBytes(ESC_BOLD_ON)
                        sendText("MPESA TILL NUMBER\n")
                        sendBytes(GS_DOUBLE_SIZE_ON)
                        sendText(" $tillNum \n")
                        sendBytes(GS_DOUBLE_SIZE_OFF)
                        if (tillBusiness.isNotEmpty()) {
                            sendText("$tillBusiness\n")
                        }
                    }
                }

                sendText("=".repeat(LINE_WIDTH) + "\n")
            }

            // Feed paper so text is not cut off
            sendText("\n\n\n\n\n")
            outputStream?.flush()

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Wraps product name for receipt display
     *
     * Strategy:
     * 1. If name fits in column width → return as-is
     * 2. If name is reasonably short (up to 2x column width) → wrap into 2 lines, at a word boundary when one is near the column end
     * 3. If name is longer → truncate and end with a period
     *
     * @param productName Original product name
     * @param maxLength Maximum characters per line (column width)
     * @return Wrapped string with newline if needed
     */
    private fun wrapProductName(productName: String, maxLength: Int): String {
        if (productName.isEmpty()) return ""
        if (productName.length <= maxLength) return productName

        // Try 2-line wrapping if name is not excessively long
        if (productName.length <= maxLength * 2) {
            val firstLine = productName.substring(0, maxLength)
            val lastSpaceIndex = firstLine.lastIndexOf(' ')

            // With maxLength 14, a space at index 10 to 13 counts as near the end. "Fresh Orange
            // Juice" breaks at index 12 into "Fresh Orange" / "Juice". "Chocolate Milk Shake" has
            // its last space at 9, so it breaks hard into "Chocolate Milk" / " Shake", keeping the
            // leading space.
            return if (lastSpaceIndex > maxLength - 5) {
                // Break at word boundary if space is reasonably close to column end
                val part1 = productName.substring(0, lastSpaceIndex)
                val part2 = productName.substring(lastSpaceIndex + 1)
                "$part1\n$part2"
            } else {
                // Break without regard to word boundary
                val part1 = productName.substring(0, maxLength)
                val part2 = productName.substring(maxLength)
                "$part1\n$part2"
            }
        }

        // If name is excessively long, truncate and end with a period
        return productName.substring(0, maxLength - 1) + "."
    }

    private fun sendText(text: String) {
        try { outputStream?.write(text.toByteArray(Charsets.UTF_8)) } catch (e: IOException) { e.printStackTrace() }
    }

    private fun sendBytes(bytes: ByteArray) {
        try { outputStream?.write(bytes) } catch (e: IOException) { e.printStackTrace() }
    }
}
