/*
 * Lists the users the activity reports as active, under a count of them. The request is sent once
 * when the screen enters composition, and both the count and the names are read from the
 * activity's state on each composition.
 */
package com.zalnetix.posapp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The users logged in to the POS server now, asked for when the screen opens. */
@Composable
fun UsersScreen(activity: MainActivity, onBack: () -> Unit) {
    // Keyed on Unit, so recomposition does not repeat the request; leaving and reopening the
    // screen does.
    LaunchedEffect(Unit) { activity.getActiveUsers() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Active Users") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } }
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // The count comes from activeUsersCount, not from the list's size, so the two are
            // separate values.
            item { Text("Users online: ${activity.activeUsersCount.value}", style = MaterialTheme.typography.titleMedium) }
            items(activity.activeUsers.value) { user ->
                ListItem(headlineContent = { Text(user) }, leadingContent = { Icon(Icons.Default.Person, contentDescription = null) })
            }
        }
    }
}
