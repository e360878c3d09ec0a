/*
 * Persists the shop's receipt and printer settings in one private SharedPreferences file and reads
 * them back with fixed defaults. saveSettings writes the receipt and M-Pesa fields in a single
 * edit, while the printer address, network IP and printer type have their own setters. Every
 * getter opens the preferences through getPreferences and returns a default when a key is missing.
 * PdfGenerator reads these values each time it renders, so a saved change shows on the next
 * receipt.
 */
package com.zalnetix.posapp.utils

import android.content.Context
import android.content.SharedPreferences

object SettingsManager {

    /**
     * Every key below lives in this one file, and renaming it would make all getters fall back to
     * their defaults.
     */
    private const val PREFS_NAME = "com.zalnetix.posapp.settings"

    private const val KEY_SELECTED_PRINTER_ADDRESS = "selected_printer_address"
    private const val KEY_NETWORK_PRINTER_IP = "network_printer_ip"
    private const val KEY_PRINTER_TYPE = "printer_type"
    private const val KEY_COMPANY_NAME = "company_name"
    private const val KEY_CONTACT_INFO = "contact_info"
    private const val KEY_ADDRESS = "address"
    private const val KEY_THANK_YOU_MESSAGE = "thank_you_message"
    
    // M-Pesa settings
    private const val KEY_MPESA_TYPE = "mpesa_type" // "paybill", "till", or "none"
    /**
     * Paybill and till fields are stored side by side, and only those matching the saved type are
     * read when a receipt is rendered.
     */
    private const val KEY_PAYBILL_NUMBER = "paybill_number"
    private const val KEY_PAYBILL_ACCOUNT = "paybill_account"
    private const val KEY_PAYBILL_BUSINESS = "paybill_business"
    private const val KEY_TILL_NUMBER = "till_number"
    private const val KEY_TILL_BUSINESS = "till_business"
    private const val KEY_SHOW_MPESA_ON_RECEIPT = "show_mpesa_on_receipt"
    private const val KEY_DOUBLE_RECEIPT_PRINT = "double_receipt_print"

    /**
     * Android caches the SharedPreferences instance per name, so calling this on every read and
     * write does not reopen the file each time.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun saveSettings(
        context: Context,
        companyName: String,
        contactInfo: String,
        address: String,
        thankYouMessage: String,
        mpesaType: String,
        paybillNumber: String,
        paybillAccount: String,
        paybillBusiness: String,
        tillNumber: String,
        tillBusiness: String,
        showMpesa: Boolean,
        doublePrint: Boolean
    ) {
        // All twelve values go into one editor, so they are committed together. apply() updates
        // memory at once and writes to disk in the background without reporting errors.
        getPreferences(context).edit().apply {
            putString(KEY_COMPANY_NAME, companyName)
            putString(KEY_CONTACT_INFO, contactInfo)
            putString(KEY_ADDRESS, address)
            putString(KEY_THANK_YOU_MESSAGE, thankYouMessage)
            putString(KEY_MPESA_TYPE, mpesaType)
            putString(KEY_PAYBILL_NUMBER, paybillNumber)
            putString(KEY_PAYBILL_ACCOUNT, paybillAccount)
            putString(KEY_PAYBILL_BUSINESS, paybillBusiness)
            putString(KEY_TILL_NUMBER, tillNumber)
            putString(KEY_TILL_BUSINESS, tillBusiness)
            putBoolean(KEY_SHOW_MPESA_ON_RECEIPT, showMpesa)
            putBoolean(KEY_DOUBLE_RECEIPT_PRINT, doublePrint)
            apply()
        }
    }

    fun savePrinterAddress(context: Context, address: String?) {
        // Passing null removes the key, after which getPrinterAddress returns null again.
        getPreferences(context).edit().putString(KEY_SELECTED_PRINTER_ADDRESS, address).apply()
    }

    fun getPrinterAddress(context: Context): String? {
        return getPreferences(context).getString(KEY_SELECTED_PRINTER_ADDRESS, null)
    }

    fun saveNetworkPrinterIp(context: Context, ip: String?) {
        getPreferences(context).edit().putString(KEY_NETWORK_PRINTER_IP, ip).apply()
    }

    fun getNetworkPrinterIp(context: Context): String? {
        return getPreferences(context).getString(KEY_NETWORK_PRINTER_IP, null)
    }

    fun savePrinterType(context: Context, type: String) {
        getPreferences(context).edit().putString(KEY_PRINTER_TYPE, type).apply()
    }

    fun getPrinterType(context: Context): String {
        // The elvis fallback repeats the default because getString is typed nullable, and a
        // missing printer type reads as "bluetooth".
        return getPreferences(context).getString(KEY_PRINTER_TYPE, "bluetooth") ?: "bluetooth"
    }

    // Company info getters
    fun getCompanyName(context: Context): String {
        // An empty string is the default for the company fields, and PdfGenerator replaces it with
        // its own fallback text.
        return getPreferences(context).getString(KEY_COMPANY_NAME, "") ?: ""
    }

    fun getContactInfo(context: Context): String {
        return getPreferences(context).getString(KEY_CONTACT_INFO, "") ?: ""
    }

    fun getAddress(context: Context): String {
        return getPreferences(context).getString(KEY_ADDRESS, "") ?: ""
    }

    fun getThankYouMessage(context: Context): String {
        return getPreferences(context).getString(KEY_THANK_YOU_MESSAGE, "Thank you for your purchase!") ?: "Thank you for your purchase!"
    }

    // M-Pesa getters
    fun getMpesaType(context: Context): String {
        // The default is "none", so M-Pesa details stay off receipts until a type is saved, even
        // though showMpesaOnReceipt defaults to true.
        return getPreferences(context).getString(KEY_MPESA_TYPE, "none") ?: "none"
    }

    fun getPaybillNumber(context: Context): String {
        return getPreferences(context).getString(KEY_PAYBILL_NUMBER, "") ?: ""
    }

    fun getPaybillAccount(context: Context): String {
        return getPreferences(context).getString(KEY_PAYBILL_ACCOUNT, "") ?: ""
    }

    fun getPaybillBusiness(context: Context): String {
        return getPreferences(context).getString(KEY_PAYBILL_BUSINESS, "") ?: ""
    }

    fun getTillNumber(context: Context): String {
        return getPreferences(context).getString(KEY_TILL_NUMBER, "") ?: ""
    }

    fun getTillBusiness(context: Context): String {
        return getPreferences(context).getString(KEY_TILL_BUSINESS, "") ?: ""
    }

    fun showMpesaOnReceipt(context: Context): Boolean {
        return getPreferences(context).getBoolean(KEY_SHOW_MPESA_ON_RECEIPT, true)
    }

    fun isDoubleReceiptPrint(context: Context): Boolean {
        return getPreferences(context).getBoolean(KEY_DOUBLE_RECEIPT_PRINT, false)
    }

}
