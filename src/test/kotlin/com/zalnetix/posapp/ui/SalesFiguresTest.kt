/*
 * Tests salesFigures, which turns sale lines, products and categories into totals, a ranking of
 * the most-sold products, revenue per category and per-day figures. The fixture covers a stored
 * profit, a profit derived from cost, a sale with neither, a product whose category is unknown,
 * and a sale of a product no longer listed.
 */
package com.zalnetix.posapp.ui

import com.zalnetix.posapp.data.Category
import com.zalnetix.posapp.data.Product
import com.zalnetix.posapp.data.SaleReport
import org.junit.Assert.assertEquals
import org.junit.Test

class SalesFiguresTest {
    private val products = listOf(
        Product(1, "Tea", 10.0, 5, null, 1, categoryId = 1),
        Product(2, "Bread", 50.0, 5, null, 1, categoryId = 2),
        Product(3, "Soap", 30.0, 5, null, 1, categoryId = 99)
    )
    private val categories = listOf(Category(1, "Beverages", 1), Category(2, "Bakery", 1))

    /**
     * Every sale gets id 0, the cashier and 10:00 on its date, so only the date separates the
     * daily buckets.
     */
    private fun sale(name: String, price: Double, quantity: Int, date: String, cost: Double? = null, profit: Double? = null) =
        SaleReport(0, name, price, quantity, "cashier", "$date 10:00:00", cost, profit)

    private val report = listOf(
        sale("Bread", 50.0, 1, "2026-12-02", profit = 20.0),
        sale("Tea", 10.0, 4, "2026-12-01", cost = 6.0),           // profit from cost: 4 × 4
        sale("Soap", 30.0, 2, "2026-12-02"),                     // no cost, no profit: 0; unknown category
        sale("Gone", 5.0, 1, "2026-12-01", profit = 1.0)        // product no longer listed
    )

    @Test
    fun keyMetricsAndProductsMostSoldFirst() {
        val figures = salesFigures(report, products, categories)
        // Revenue is 50 + 40 + 60 + 5 = 155 and profit is 20 + 16 + 0 + 1 = 37.
        assertEquals(listOf(155.0, 37.0), listOf(figures.revenue, figures.profit))
        // Items sold are 1 + 4 + 2 + 1 = 8, across 4 sale lines.
        assertEquals(8 to 4, figures.itemsSold to figures.salesCount)
        assertEquals(
            listOf("Tea" to Triple(4, 40.0, 16.0), "Soap" to Triple(2, 60.0, 0.0), "Bread" to Triple(1, 50.0, 20.0), "Gone" to Triple(1, 5.0, 1.0)),
            figures.topProducts
        )
    }

    @Test
    fun categoriesFallBackToOtherAndSortByRevenueOrName() {
        // Other collects Soap's 60 and Gone's 5, which makes 65.
        assertEquals(
            listOf("Other" to 65.0, "Bakery" to 50.0, "Beverages" to 40.0),
            salesFigures(report, products, categories).categoryRevenue
        )
        assertEquals(
            listOf("Other", "Beverages", "Bakery"),
            salesFigures(report, products, categories, categoriesByName = true).categoryRevenue.map { it.first }
        )
    }

    @Test
    fun dailyFiguresAreSummedPerDayOldestFirst() {
        // On 12-01, Tea 40 + Gone 5 gives 45 revenue and 16 + 1 gives 17 profit; on 12-02, Bread
        // 50 + Soap 60 gives 110 revenue, with profit 20.
        assertEquals(
            listOf("2026-12-01" to (45.0 to 17.0), "2026-12-02" to (110.0 to 20.0)),
            salesFigures(report, products, categories).daily
        )
    }
}
