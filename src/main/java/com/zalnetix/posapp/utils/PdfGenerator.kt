/*
 * Renders one sales receipt as a PDF and hands it to the system share sheet. generateReceipt
 * drives the work: createPdfFile picks the target file in the app cache, and the iText document is
 * filled top to bottom. The content comes from the call's arguments and from SettingsManager
 * values read at call time. The document is then closed, and sharePdf wraps the file in a
 * FileProvider content URI. Everything runs on the calling thread, and any exception while writing
 * or sharing ends in the single catch, which logs it and shows a toast instead of propagating.
 */
package com.zalnetix.posapp.utils

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.Cell
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.element.Table
import com.itextpdf.layout.properties.TextAlignment
import com.itextpdf.layout.properties.UnitValue
import com.zalnetix.posapp.data.CartItem
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds a receipt PDF in the app cache and opens a share chooser for it. A failure after the file
 * is chosen is printed and shown in a toast.
 */
object PdfGenerator {

    /**
     * The amounts are printed exactly as passed, and total, amountPaid and change are not
     * recomputed from items here, so the caller must keep them consistent. cashierName adds a
     * "Served by" line only when it is neither null nor empty.
     */
    fun generateReceipt(
        context: Context,
        receiptNumber: String,
        items: List<CartItem>,
        total: Double,
        amountPaid: Double,
        change: Double,
        cashierName: String? = null
    ) {
        // A null from createPdfFile ends the call silently, with no toast and no share.
        val file = createPdfFile(context, receiptNumber) ?: return

        try {
            // The writer, PdfDocument and Document are layered over one file, and every later add
            // goes through document. The file is a complete PDF only after document.close() below.
            val writer = PdfWriter(file)
            val pdf = PdfDocument(writer)
            val document = Document(pdf)

            // Load settings
            val companyName = SettingsManager.getCompanyName(context).ifEmpty { "ACME STORE" }
            // Company name, contact and address fall back to fixed text when the stored value is
            // empty, which is also what SettingsManager returns for a key never saved. The
            // thank-you message has no such check, so a saved empty string prints as a blank
            // italic line.
            val contactInfo = SettingsManager.getContactInfo(context).ifEmpty { "Phone: +000 000 000 000" }
            val address = SettingsManager.getAddress(context).ifEmpty { "KENYA" }
            val thankYouMessage = SettingsManager.getThankYouMessage(context)
            val mpesaType = SettingsManager.getMpesaType(context)
            val showMpesaOnReceipt = SettingsManager.showMpesaOnReceipt(context)

            val centerAlign = TextAlignment.CENTER

            // Header - Receipt style
            document.add(
                Paragraph(companyName.uppercase())
                    .setTextAlignment(centerAlign)
                    .setBold()
                    .setFontSize(16f)
            )
            document.add(
                Paragraph(address)
                    .setTextAlignment(centerAlign)
                    .setFontSize(10f)
            )
            document.add(
                Paragraph(contactInfo)
                    .setTextAlignment(centerAlign)
                    .setFontSize(10f)
            )

            // Date and Receipt Number
            val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            // The timestamp is the moment of rendering, not a time passed in by the caller, and it
            // is formatted with the device default locale.
            document.add(
                Paragraph("Date: ${dateFormat.format(Date())}")
                    .setTextAlignment(centerAlign)
                    .setFontSize(10f)
            )
            document.add(
                Paragraph("Receipt #$receiptNumber")
                    .setTextAlignment(centerAlign)
                    .setFontSize(10f)
            )

            document.add(
                Paragraph("--------------------------------------------------------------------------------")
                    .setTextAlignment(centerAlign)
            )

            // Items header
            val itemColumnWidths = UnitValue.createPercentArray(floatArrayOf(3f, 1f, 2f))
            // Widths 3:1:2 are relative, so the item, quantity and total columns get 50%, about
            // 16.7% and about 33.3% of the available width. Header cells are repeated if the table
            // breaks across pages.
            val itemTable = Table(itemColumnWidths).useAllAvailableWidth()
            
            itemTable.addHeaderCell(
                Cell().add(Paragraph("Item")).setBold().setBorder(null)
            )
            itemTable.addHeaderCell(
                Cell().add(Paragraph("Qty")).setBold().setTextAlignment(centerAlign).setBorder(null)
            )
            itemTable.addHeaderCell(
                Cell().add(Paragraph("Total")).setBold().setTextAlignment(TextAlignment.RIGHT).setBorder(null)
            )

            // Add items
            items.forEach { cartItem ->
                val itemTotal = cartItem.product.price * cartItem.quantity
                // Each item adds exactly three cells, one per column, which keeps the rows
                // aligned. itemTotal is price times quantity, so 150.0 × 2 prints as "KES 300.00",
                // with the decimal separator following the device locale used by String.format.
                itemTable.addCell(
                    Cell().add(Paragraph(cartItem.product.name)).setFontSize(10f).setBorder(null)
                )
                itemTable.addCell(
                    Cell().add(Paragraph(cartItem.quantity.toString())).setFontSize(10f).setTextAlignment(centerAlign).setBorder(null)
                )
                itemTable.addCell(
                    Cell().add(Paragraph(String.format("KES %.2f", itemTotal))).setFontSize(10f).setTextAlignment(TextAlignment.RIGHT).setBorder(null)
                )
            }
            
            // An empty items list still adds the table, leaving only the header row.
            document.add(itemTable)

            document.add(
                Paragraph("--------------------------------------------------------------------------------")
                    .setTextAlignment(centerAlign)
            )

            // Totals
            val totalColumnWidths = UnitValue.createPercentArray(floatArrayOf(4f, 2f))
            // Cells fill left to right across two columns in a 4:2 split (about 66.7% and 33.3%),
            // so each label must be added directly before its amount.
            val totalTable = Table(totalColumnWidths).useAllAvailableWidth()
            
            totalTable.addCell(
                Cell().add(Paragraph("TOTAL:")).setBold().setBorder(null).setTextAlignment(TextAlignment.RIGHT)
            )
            totalTable.addCell(
                Cell().add(Paragraph(String.format("KES %.2f", total))).setBold().setBorder(null).setTextAlignment(TextAlignment.RIGHT)
            )
            
            totalTable.addCell(
                Cell().add(Paragraph("AMOUNT PAID:")).setBorder(null).setTextAlignment(TextAlignment.RIGHT)
            )
            totalTable.addCell(
                Cell().add(Paragraph(String.format("KES %.2f", amountPaid))).setBorder(null).setTextAlignment(TextAlignment.RIGHT)
            )
            
            totalTable.addCell(
                Cell().add(Paragraph("CHANGE:")).setBorder(null).setTextAlignment(TextAlignment.RIGHT)
            )
            totalTable.addCell(
                Cell().add(Paragraph(String.format("KES %.2f", change))).setBorder(null).setTextAlignment(TextAlignment.RIGHT)
            )
            
            document.add(totalTable)

            document.add(
                Paragraph("--------------------------------------------------------------------------------")
                    .setTextAlignment(centerAlign)
            )

            // Cashier info (optional)
            if (!cashierName.isNullOrEmpty()) {
                document.add(
                    Paragraph("Served by: $cashierName")
                        .setFontSize(9f)
                )
            }

            // Thank you message
            document.add(
                Paragraph("\n$thankYouMessage")
                    .setTextAlignment(centerAlign)
                    .setItalic()
            )
            document.add(
                Paragraph("Visit Again!")
                    .setTextAlignment(centerAlign)
            )

            // M-Pesa Details (Optional)
            if (showMpesaOnReceipt && mpesaType != "none") {
                // The M-Pesa block needs both the show flag, which defaults to true, and a type
                // other than "none", which is the stored default, so with untouched settings the
                // block is absent. A type other than "paybill" or "till" prints just the two
                // separator lines.
                document.add(Paragraph("\n=================================").setTextAlignment(centerAlign))

                if (mpesaType == "paybill") {
                    val paybillNumber = SettingsManager.getPaybillNumber(context)
                    val paybillAccount = SettingsManager.getPaybillAccount(context)
                    val paybillBusiness = SettingsManager.getPaybillBusiness(context)

                    // Without a paybill number only the separators appear, even if a business name
                    // or account is stored.
                    if (paybillNumber.isNotEmpty()) {
                        document.add(Paragraph("MPESA PAYBILL").setBold().setTextAlignment(centerAlign))
                        document.add(Paragraph(paybillNumber).setBold().setFontSize(14f).setTextAlignment(centerAlign))
                        if (paybillBusiness.isNotEmpty()) {
                            document.add(Paragraph(paybillBusiness).setTextAlignment(centerAlign))
                        }
                        if (paybillAccount.isNotEmpty()) {
                            document.add(Paragraph("Account: $paybillAccount").setTextAlignment(centerAlign))
                        }
                    }
                } else if (mpesaType == "till") {
                    val tillNumber = SettingsManager.getTillNumber(context)
                    val tillBusiness = SettingsManager.getTillBusiness(context)

                    if (tillNumber.isNotEmpty()) {
                        document.add(Paragraph("MPESA TILL NUMBER").setBold().setTextAlignment(centerAlign))
                        document.add(Paragraph(tillNumber).setBold().setFontSize(14f).setTextAlignment(centerAlign))
                        if (tillBusiness.isNotEmpty()) {
                            document.add(Paragraph(tillBusiness).setTextAlignment(centerAlign))
                        }
                    }
                }
                
                document.add(Paragraph("=================================").setTextAlignment(centerAlign))
            }

            // Closing finalises the PDF and releases the file, and this must happen before sharing
            // so the receiving app reads a complete document.
            document.close()

            // Share the PDF
            sharePdf(context, file, receiptNumber)

        } catch (e: Exception) {
            e.printStackTrace()
            // Showing a toast requires a thread with a Looper, normally the main thread.
            Toast.makeText(context, "Failed to share receipt: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns a File for receipt_<receiptNumber>.pdf in the cache directory and removes an
     * existing copy first, so a repeated receipt number replaces the earlier file. The file itself
     * is created later by PdfWriter.
     */
    private fun createPdfFile(context: Context, receiptNumber: String): File? {
        return try {
            val fileName = "receipt_$receiptNumber.pdf"
            val file = File(context.cacheDir, fileName)
            if (file.exists()) {
                file.delete()
            }
            file
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    private fun sharePdf(context: Context, file: File, receiptNumber: String) {
        // The authority is the package name plus ".provider" and must match a FileProvider
        // registered by the app whose paths cover the cache directory. Otherwise getUriForFile
        // throws, and the exception reaches the catch in generateReceipt.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            file
        )

        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, uri)
            type = "application/pdf"
            // The read grant lets the app picked in the chooser open the content URI without any
            // storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_SUBJECT, "Receipt #$receiptNumber")
        }

        context.startActivity(Intent.createChooser(intent, "Share Receipt"))
    }
}
