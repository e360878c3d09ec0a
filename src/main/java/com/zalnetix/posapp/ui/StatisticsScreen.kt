package com.zalnetix.posapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.zalnetix.posapp.MainActivity

@Composable
fun StatisticsScreen(activity: MainActivity, onBack: () -> Unit) {
    Text("Statistics")
}

@Composable
fun SectionHeader(title: String, icon: ImageVector) {
    Text(title)
}

@Composable
fun TopProductItem(name: String, quantity: Int, revenue: Double, profit: Double) {
    Text(name)
}

@Composable
fun CategoryProgressItem(name: String, revenue: Double, totalRevenue: Double) {
    Text(name)
}

@Composable
fun DailyStatsRow(date: String, revenue: Double, profit: Double) {
    Text(date)
}
