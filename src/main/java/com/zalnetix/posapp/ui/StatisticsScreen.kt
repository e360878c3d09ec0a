/*
 * Computes the statistics of a sales report and lays them out in one scrolling list. salesFigures
 * is a plain calculation over the report and the activity's products and categories. loadSales
 * turns a local date range into two instants and asks the activity for the sales, which are read
 * back from activity.salesReport. The range lives in remembered states shared by the range row,
 * the load lambda and SalesDatePicker, with datePickerTarget telling the picker's OK which end to
 * replace.
 */
package com.zalnetix.posapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalnetix.posapp.MainActivity
import com.zalnetix.posapp.data.Category
import com.zalnetix.posapp.data.Product
import com.zalnetix.posapp.data.SaleReport
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date

/** The figures of a sales report, as the statistics screen shows them. */
internal data class SalesFigures(
    val revenue: Double,
    val profit: Double,
    val itemsSold: Int,
    val salesCount: Int,
    /** Product name to (quantity, revenue, profit), most sold first. */
    val topProducts: List<Pair<String, Triple<Int, Double, Double>>>,
    /** Category name to revenue; a sale whose product or category is unknown counts under "Other". */
    val categoryRevenue: List<Pair<String, Double>>,
    /** Day (yyyy-MM-dd) to (revenue, profit), oldest first. */
    val daily: List<Pair<String?, Pair<Double, Double>>>
)

/**
 * Depends only on its arguments, so an empty report gives zero totals and three empty lists;
 * categoriesByName picks NameDesc over RevenueDesc for the category order.
 */
internal fun salesFigures(
    report: List<SaleReport>,
    products: List<Product>,
    categories: List<Category>,
    categoriesByName: Boolean = false
): SalesFigures {
    /**
     * A stored profit wins; otherwise (price − costPrice) × quantity, so price 100, cost 60 and 3
     * units give 120; with neither value the line counts as 0.0.
     */
    fun profitOf(sale: SaleReport) = sale.profit ?: sale.costPrice?.let { (sale.price - it) * sale.quantity } ?: 0.0
    fun revenueOf(sale: SaleReport) = sale.price * sale.quantity
    fun categoryOf(sale: SaleReport): String {
        // A sale carries only a product name, so the first product with that name decides the
        // category; no matching product or category gives "Other".
        val categoryId = products.find { it.name == sale.productName }?.categoryId
        return categories.find { it.id == categoryId }?.name ?: "Other"
    }
    /**
     * Lines of the same product name merge into one entry with summed quantity, revenue and profit
     * before TopProductQuantityDesc orders them.
     */
    val topProducts = report.groupBy { it.productName }.map { (name, sales) ->
        name to Triple(sales.sumOf { it.quantity }, sales.sumOf(::revenueOf), sales.sumOf(::profitOf))
    }.sortedWith(TopProductQuantityDesc())
    val categoryRevenue = report.groupBy(::categoryOf).map { (name, sales) -> name to sales.sumOf(::revenueOf) }
        .sortedWith(if (categoriesByName) NameDesc() else RevenueDesc())
    /**
     * take(10) keeps the yyyy-MM-dd day and drops any time after it; sorting such strings orders
     * them as dates, oldest first. The cast widens the key to the nullable type the daily field
     * declares.
     */
    val daily = report.groupBy { it.date.take(10) }.toSortedMap().map { (day, sales) ->
        day as String? to (sales.sumOf(::revenueOf) to sales.sumOf(::profitOf))
    }
    /**
     * Totals come straight from the report: itemsSold sums quantities while salesCount counts
     * lines, so one line of 5 units adds 5 and 1.
     */
    return SalesFigures(
        revenue = report.sumOf(::revenueOf),
        profit = report.sumOf(::profitOf),
        itemsSold = report.sumOf { it.quantity },
        salesCount = report.size,
        topProducts = topProducts,
        categoryRevenue = categoryRevenue,
        daily = daily
    )
}

/** Asks the server for the sales from the start of [from] to the end of [to]. */
internal fun loadSales(activity: MainActivity, from: LocalDate, to: LocalDate) {
    // The range is taken in the device's time zone, from the first instant of from to 23:59:59 on
    // to, so picking the same day for both ends loads that whole local day.
    val zone = ZoneId.systemDefault()
    activity.getSalesBetween(
        Date.from(from.atStartOfDay(zone).toInstant()),
        Date.from(to.atTime(LocalTime.of(23, 59, 59)).atZone(zone).toInstant())
    )
}

/** The date picker for the date bar; OK writes the picked day into the date the bar chose. */
@Composable
internal fun SalesDatePicker(
    showDatePicker: MutableState<Boolean>,
    datePickerTarget: MutableState<String>,
    fromDate: MutableState<LocalDate>,
    toDate: MutableState<LocalDate>
) {
    // Returning early drops the remembered picker state, so every opening starts again from the
    // target date rather than the last choice.
    if (!showDatePicker.value) return
    val current = if (datePickerTarget.value == "from") fromDate.value else toDate.value
    // The day becomes its UTC midnight, the same convention the confirm button uses to read the
    // choice back, so the day shown and the day saved agree in any device time zone.
    val state = rememberDatePickerState(initialSelectedDateMillis = current.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
    DatePickerDialog(
        onDismissRequest = { showDatePicker.value = false },
        confirmButton = { DatePickerConfirmButton(state, showDatePicker, datePickerTarget, fromDate, toDate)() }
    ) {
        DatePicker(state = state)
    }
}

/**
 * Nothing is fetched on entry but categories; the figures are rebuilt on every composition from
 * whatever report the activity last loaded, applying the current category sort.
 */
@Composable
fun StatisticsScreen(activity: MainActivity, onBack: () -> Unit) {
    val fromDate = remember { mutableStateOf(LocalDate.now()) }
    val toDate = remember { mutableStateOf(LocalDate.now()) }
    val datePickerTarget = remember { mutableStateOf("from") }
    val showDatePicker = remember { mutableStateOf(false) }
    // Toggled by the Sort button; salesFigures reads it, so a tap reorders the category list on
    // the next composition.
    val categoriesByName = remember { mutableStateOf(false) }
    // Reads the dates when called, so the reload action, the date bar and the Load button all send
    // the current range.
    val loadData = { loadSales(activity, fromDate.value, toDate.value) }
    val report = activity.salesReport.value
    val figures = salesFigures(report, activity.products.value, activity.categories.value, categoriesByName.value)

    LaunchedEffect(Unit) { activity.getCategories() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Statistics") },
                navigationIcon = { StatisticsBackButton(onBack)() },
                actions = { with(StatisticsReloadButton(loadData)) { invoke() } }
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
            item { StatisticsItemContent(loadData, datePickerTarget, showDatePicker, fromDate, toDate) }
            item {
                Row(modifier = Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Range: ")
                    with(StatisticsScreenFromDateText(fromDate)) { invoke() }
                    Text(" – ")
                    with(StatisticsScreenToDateText(toDate)) { invoke() }
                }
            }
            // With no sales, only the message and a Load button follow the range row;
            // return@LazyColumn ends the list builder, so no metrics or sections are added.
            if (report.isEmpty()) {
                item(content = ComposableSingletonsStatisticsScreen.noDataMessage)
                item { Button(onClick = loadData, content = ComposableSingletonsStatisticsScreen.loadButtonText) }
                return@LazyColumn
            }
            item(content = ComposableSingletonsStatisticsScreen.keyMetricsTitle)
            item {
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        MetricRow("Revenue", String.format("KES %.2f", figures.revenue))
                        MetricRow("Profit", String.format("KES %.2f", figures.profit))
                        MetricRow("Items Sold", "${figures.itemsSold}")
                        MetricRow("Sales", "${figures.salesCount}")
                    }
                }
            }
            item(content = ComposableSingletonsStatisticsScreen.topProductsHeader)
            val top = figures.topProducts
            val topContent = TopProductContent(top)
            // Keys are the product names, unique because each was a group key; the key lambda
            // takes the first of each pair.
            items(top.size, TopProductKey({ (it as Pair<*, *>).first!! }, top), TopProductContentType(TopProductNoContentType, top)) { index ->
                topContent(this, index)
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) { SectionHeader("Revenue by Category", Icons.Default.Category) }
                    TextButton(onClick = { categoriesByName.value = !categoriesByName.value }) {
                        Text(if (categoriesByName.value) "Sort: Name" else "Sort: Revenue")
                    }
                }
            }
            val categories = figures.categoryRevenue
            val categoryContent = CategoryProgressContent(categories, figures.revenue)
            // Category items have no key, so the list tracks them by position.
            items(categories.size, contentType = CategoryNoContentType) { index -> categoryContent(this, index) }
            item { SectionHeader("Daily Sales", Icons.Default.DateRange) }
            val daily = figures.daily
            val dailyContent = DailyStatsContent(daily)
            // Days are keyed by their date string, unique because each came from one group.
            items(daily.size, DailyStatsKey({ (it as Pair<*, *>).first!! }, daily), DailyStatsContentType(CategoryNoContentType, daily)) { index ->
                dailyContent(this, index)
            }
        }
    }

    // Composes nothing until showDatePicker is true, and writes into the same date states the
    // range row displays.
    SalesDatePicker(showDatePicker, datePickerTarget, fromDate, toDate)
}

@Composable
private fun MetricRow(label: String, value: String) {
    // SpaceBetween puts the label at the left edge and the value at the right.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SectionHeader(title: String, icon: ImageVector) {
    Row(modifier = Modifier.padding(top = 16.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative, so screen readers announce only the title.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text(title, modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun TopProductItem(name: String, quantity: Int, revenue: Double, profit: Double) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Column(modifier = Modifier.padding(8.dp)) {
            Text(name, fontWeight = FontWeight.Bold)
            Text(String.format("Sold: %d · Revenue: KES %.2f · Profit: KES %.2f", quantity, revenue, profit), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun CategoryProgressItem(name: String, revenue: Double, totalRevenue: Double) {
    // Share of total revenue as a fraction: 250 of 1000 gives 0.25, shown as 25% and a
    // quarter-filled bar; a zero total gives 0 instead of dividing by zero.
    val share = if (totalRevenue > 0) (revenue / totalRevenue).toFloat() else 0f
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(name)
            Text(String.format("KES %.2f (%.0f%%)", revenue, share * 100))
        }
        LinearProgressIndicator(progress = { share }, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
fun DailyStatsRow(date: String, revenue: Double, profit: Double) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        // A fixed 100 dp date column keeps the amounts of all rows lined up.
        Text(date, modifier = Modifier.width(100.dp))
        Text(String.format("KES %.2f", revenue))
        Text(String.format("Profit %.2f", profit))
    }
}
