package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun LabelInfoItem(label: String, text: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}

/** A shortcut box: icon, label and an optional value; a click opens what it names. */
@Composable
fun DetailBox(icon: Int, label: String, text: String? = null, onClick: () -> Unit) {
    Card(Modifier.clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Icon(painterResource(icon), null, Modifier.size(24.dp))
            Text(label, style = MaterialTheme.typography.labelLarge)
            text?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
