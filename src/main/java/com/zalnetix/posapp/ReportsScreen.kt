/*
 * Shows the sale lines of a chosen date range as cards, under the total revenue and profit of that
 * range. The range lives in remembered states shared by the date bar, the load lambda and the date
 * picker dialog. Loading goes through loadSales to the activity, and the result is read back from
 * activity.salesReport on every composition.
 */
package com.zalnetix.posapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalnetix.posapp.ui.SalesDatePicker
import com.zalnetix.posapp.ui.StatisticsCardContent
import com.zalnetix.posapp.ui.loadSales
import com.zalnetix.posapp.ui.salesFigures
import java.time.LocalDate

/** The sold lines of a date range, with their revenue and profit, and the way to statistics. */
@Composable
fun ReportsScreen(activity: MainActivity, onStatistics: () -> Unit) {
    // Both ends start at today, so the first load covers only the current day; being remembered,
    // the dates survive recomposition but not leaving the screen.
    val fromDate = remember { mutableStateOf(LocalDate.now()) }
    val toDate = remember { mutableStateOf(LocalDate.now()) }
    val datePickerTarget = remember { mutableStateOf("from") }
    val showDatePicker = remember { mutableStateOf(false) }
    val report = activity.salesReport.value
    // Only revenue and profit are read here, and neither depends on categories, so empty product
    // and category lists are passed instead of the activity's.
    val figures = salesFigures(report, emptyList(), emptyList())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sales Report") },
                actions = { IconButton(onClick = onStatistics) { Icon(Icons.Default.BarChart, contentDescription = "Statistics") } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 8.dp)) {
            // The load lambda reads fromDate and toDate when it runs, not when it is built, so it
            // always sends the range shown at the moment of the tap.
            StatisticsCardContent({ loadSales(activity, fromDate.value, toDate.value) }, datePickerTarget, showDatePicker, fromDate, toDate)
            Text(String.format("Total Revenue: KES %.2f", figures.revenue), fontWeight = FontWeight.Bold)
            Text(String.format("Total Profit: KES %.2f", figures.profit), fontWeight = FontWeight.Bold)
            // With no sales both totals above print as KES 0.00, since sums over an empty list are
            // zero.
            if (report.isEmpty()) Text("No sales in this range", modifier = Modifier.padding(top = 8.dp))
            LazyColumn {
                items(report) { sale ->
                    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                        Column(modifier = Modifier.padding(8.dp)) {
                            Text("${sale.productName} x${sale.quantity} @ ${String.format("%.2f", sale.price)}", fontWeight = FontWeight.Bold)
                            Text("Sold by ${sale.soldBy} · ${sale.date} · ${sale.paymentType}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }

    // Composes nothing until showDatePicker is set; it writes into the same date states, so a
    // picked day is the one the next load sends.
    SalesDatePicker(showDatePicker, datePickerTarget, fromDate, toDate)
}
