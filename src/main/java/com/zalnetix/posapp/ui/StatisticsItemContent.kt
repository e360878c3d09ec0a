/*
 * Wraps the statistics date-range controls in a full-width card for use as a lazy list item. All
 * five state and callback parameters pass through unchanged.
 */
package com.zalnetix.posapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
internal fun LazyItemScope.StatisticsItemContent(
    loadData: () -> Unit,
    datePickerTarget: MutableState<String>,
    showDatePicker: MutableState<Boolean>,
    fromDate: MutableState<LocalDate>,
    toDate: MutableState<LocalDate>
) {
    // The 8dp top padding spaces the card from the item above. The container is surfaceVariant at
    // half opacity.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
    ) {
        // Card's content lambda supplies the ColumnScope receiver that this extension function
        // needs.
        StatisticsCardContent(loadData, datePickerTarget, showDatePicker, fromDate, toDate)
    }
}
