/*
 * Tests the sales report and statistics screens. salesThenReports makes two sales today through
 * the UI: a CASH sale of two 500ml waters paid with 200, and an MPESA sale of one loaf. It then
 * adds a BANK sale dated yesterday straight into the server's list. pick changes a date through
 * the date picker's text input, and show presses Show and waits for the report size. The From and
 * To buttons both start at today, so picking twice on today's text sets From and then To. The last
 * test checks that the picker keeps the chosen calendar day in time zones east and west of UTC.
 */
package com.zalnetix.posapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportsStatisticsTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private val today = LocalDate.now()
    private val yesterday = today.minusDays(1)

    /** Two sales today through the cart, and one recorded yesterday on the server. */
    private fun salesThenReports() {
        app.logInAndWaitForProducts()
        // Paying 200 against 154.00 lets the cash sale go through with change.
        app.sell("CASH", "Mineral Water 500ml", "Mineral Water 500ml", amount = "200")
        app.sell("MPESA", "White Bread 400g")
        // This sale exists only on the server, with a date-and-time timestamp, so it shows only in
        // ranges that include yesterday.
        stub.server.sales += mapOf(
            "id" to 99L, "productName" to "Cola 500ml", "price" to 100.0, "quantity" to 3, "clientIdentifier" to "admin",
            "timestamp" to "$yesterday 18:30:00", "costPrice" to 60.0, "profit" to 120.0, "paymentMethod" to "BANK"
        )
        app.onNodeWithContentDescription("Reports").performClick()
        app.waitForText("Sales Report")
    }

    /** Picks a new date on the first date button that shows [shownDate]. */
    private fun pick(shownDate: LocalDate, newDate: LocalDate) {
        // Index 0 is the first button still showing that date; while From and To both show it,
        // this is From.
        app.onAllNodesWithText(shownDate.toString())[0].performClick()
        app.onNodeWithContentDescription("Switch to text input mode").performClick()
        // The text field shows the date as MM/dd/yyyy and takes digits only, so the new date is
        // typed as MMddyyyy.
        app.onNode(hasText(shownDate.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")))).performTextReplacement(newDate.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        app.onNodeWithText("OK").performClick()
        app.onAllNodesWithText(newDate.toString())[0].assertExists()
    }

    private fun scrollTo(text: String) = app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    private fun show(lines: Int) {
        app.onNodeWithText("Show").performClick()
        app.waitFor("$lines report lines") { app.activity.salesReport.value.size == lines }
    }

    @Test
    fun reportListsTheRangesLinesWithTotals() {
        salesThenReports()
        show(2)
        app.onNodeWithText("Mineral Water 500ml x2 @ 77.00").assertExists()
        assertEquals(2, app.onAllNodesWithText("Sold by cashier", substring = true).fetchSemanticsNodes().size)
        app.onNodeWithText("Total Revenue: KES 363.00").assertExists() // 2 × 77 + 209
        app.onNodeWithText("Total Profit: KES 108.90").assertExists()
        assertEquals(listOf("CASH", "MPESA"), app.activity.salesReport.value.map { it.paymentType })

        pick(today, yesterday)
        // From already shows yesterday, so this second pick on today's text changes To.
        pick(today, yesterday) // to: yesterday, a range with only yesterday's line
        show(1)
        // From moves to three days ago and then To to two days ago, giving a range with no sales.
        pick(yesterday, today.minusDays(3))
        pick(yesterday, today.minusDays(2))
        app.onNodeWithText("Show").performClick()
        app.waitForText("No sales in this range")
        assertEquals(0, app.activity.salesReport.value.size)
    }

    @Test
    fun statisticsShowTheFiguresAndPickingADateNarrowsThem() {
        salesThenReports()
        pick(today, yesterday)
        show(3)
        app.onNodeWithContentDescription("Statistics").performClick()
        app.waitForText("Key Metrics")
        // Over all three lines, revenue is 363 + 300 = 663 and profit is 108.90 + 120 = 228.90.
        listOf("KES 663.00", "KES 228.90").forEach { app.onNodeWithText(it).assertExists() } // revenue, profit
        // Yesterday's line: 3 × 100.00 = 300.00 revenue and 120.00 profit.
        app.onNodeWithText("Sold: 3 · Revenue: KES 300.00 · Profit: KES 120.00").assertExists()
        scrollTo("Beverages")
        // Split by category: 454 = 154 + 300 is about 68% of 663, and the loaf's 209 is about 32%.
        app.onNodeWithText("KES 454.00 (68%)").assertExists()
        app.onNodeWithText("KES 209.00 (32%)").assertExists()
        scrollTo("KES 300.00")
        app.onNodeWithText("Profit 120.00").assertExists() // yesterday's row

        // Scrolling back to the top brings the date buttons on screen again.
        app.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        pick(today, yesterday) // from
        pick(today, yesterday) // to: only yesterday
        app.onNodeWithContentDescription("Reload").performClick()
        // Reload fetches the report for the new range, which holds only yesterday's line.
        app.waitFor("yesterday's line") { app.activity.salesReport.value.size == 1 }
        app.onNodeWithText("Sold: 3 · Revenue: KES 300.00 · Profit: KES 120.00").assertExists()
        // The three-line total is gone once the range covers only yesterday.
        app.onNodeWithText("KES 663.00").assertDoesNotExist()
        app.onNodeWithContentDescription("Back").performClick()
        app.waitForText("Sales Report")
    }

    /** OK on From's preselected day keeps it; a day tapped for From comes back as that day. */
    private fun fromPickerKeepsTheDay() {
        val shown = LocalDate.now()
        // The number of buttons showing today, so the count can be checked after each OK.
        val dates = app.onAllNodesWithText(shown.toString()).fetchSemanticsNodes().size
        app.onAllNodesWithText(shown.toString())[0].performClick()
        app.onNodeWithText("OK").performClick()
        app.onAllNodesWithText(shown.toString()).assertCountEquals(dates)
        // Any other day of this month: the 1st, or the 2nd when today is the 1st.
        val tapped = shown.withDayOfMonth(if (shown.dayOfMonth == 1) 2 else 1)
        app.onAllNodesWithText(shown.toString())[0].performClick()
        app.onNodeWithText(tapped.format(DateTimeFormatter.ofPattern("MMMM d, yyyy")), substring = true)
            .performSemanticsAction(SemanticsActions.OnClick) // the small screen clips the month's first row
        app.onNodeWithText("OK").performClick()
        // Only From changes, so with From and To both at today (2 buttons), one button now shows
        // the tapped day.
        app.onAllNodesWithText(tapped.toString()).assertCountEquals(dates / 2)
    }

    @Test
    fun datePickersKeepTheDayEastAndWestOfUtc() {
        val zone = TimeZone.getDefault()
        try {
            app.logInAndWaitForProducts()
            // Nairobi is ahead of UTC and New York is behind it, so a day converted through UTC
            // midnight would shift one way in each zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Africa/Nairobi"))
            app.onNodeWithContentDescription("Reports").performClick()
            app.waitForText("Sales Report")
            fromPickerKeepsTheDay()
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            app.onNodeWithContentDescription("Statistics").performClick()
            app.waitForText("Statistics")
            fromPickerKeepsTheDay()
        } finally {
            // The default zone is JVM-wide, so it is restored in finally to keep it out of later
            // tests.
            TimeZone.setDefault(zone)
        }
    }
}
