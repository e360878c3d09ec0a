/*
 * Acts as the OK button of the sales date picker: a tap closes the dialog and, when a day is
 * selected, writes it into whichever of the two shared dates datePickerTarget names. The class
 * holds the states, and callers draw it by calling the instance through invoke.
 */
package com.zalnetix.posapp.ui

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

class DatePickerConfirmButton(
    private val datePickerState: DatePickerState,
    private val showDatePicker: MutableState<Boolean>,
    private val datePickerTarget: MutableState<String>,
    private val fromDate: MutableState<LocalDate>,
    private val toDate: MutableState<LocalDate>
) {

    @Composable
    operator fun invoke() {
        // Passes onDatePicked by reference, so each tap reads the picker's selection as it is at
        // that moment.
        TextButton(onClick = ::onDatePicked, content = ComposableSingletonsStatisticsScreen.okButtonText)
    }

    private fun onDatePicked() {
        showDatePicker.value = false
        val selectedDateMillis = datePickerState.selectedDateMillis

        // A null selection leaves both dates unchanged, though the picker was already closed
        // above.
        selectedDateMillis?.let {
            // The picker gives the day as its UTC midnight.
            val selectedDate = Instant.ofEpochMilli(it)
                .atZone(ZoneOffset.UTC)
                .toLocalDate()

            // Any target other than "from" updates toDate.
            if (datePickerTarget.value == "from") {
                fromDate.value = selectedDate
            } else {
                toDate.value = selectedDate
            }
        }
    }
}
