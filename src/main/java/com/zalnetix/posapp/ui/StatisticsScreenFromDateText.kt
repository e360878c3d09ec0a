/*
 * Renders the shared start-date state as plain text inside a row.
 */
package com.zalnetix.posapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

class StatisticsScreenFromDateText(private val fromDate: MutableState<LocalDate>) {

    @Composable
    operator fun RowScope.invoke() {
        // Reading value here makes the text recompose on each date change; LocalDate prints in ISO
        // yyyy-MM-dd form.
        Text(fromDate.value.toString())
    }

}
