/*
 * Shows a statistics date-range picker row with a start-date button, the word "to", an end-date
 * button and a Show button. The date buttons only record which end of the range is being edited,
 * as "from" or "to" in datePickerTarget, and set showDatePicker to true. This code never writes
 * fromDate or toDate itself. It only reads them for the labels, so those states are changed
 * elsewhere. Data is fetched only through loadData.
 */
package com.zalnetix.posapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
internal fun ColumnScope.StatisticsCardContent(
    loadData: () -> Unit,
    datePickerTarget: MutableState<String>,
    showDatePicker: MutableState<Boolean>,
    fromDate: MutableState<LocalDate>,
    toDate: MutableState<LocalDate>
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The strings "from" and "to" are the only values this row writes to datePickerTarget.
            TextButton(onClick = {
                datePickerTarget.value = "from"
                showDatePicker.value = true
            }) {
                // The label is LocalDate's ISO-8601 yyyy-MM-dd form, re-read on each
                // recomposition.
                Text(fromDate.value.toString())
            }
            Text("to")
            TextButton(onClick = {
                datePickerTarget.value = "to"
                showDatePicker.value = true
            }) {
                Text(toDate.value.toString())
            }
            // Changing a date does not reload anything by itself; loadData runs only when Show is
            // pressed.
            Button(onClick = { loadData() }) { Text("Show") }
        }
    }
}
