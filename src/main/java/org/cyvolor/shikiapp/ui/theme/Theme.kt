/*
 * Wraps content in MaterialTheme with its default colors, typography and shapes.
 */
package org.cyvolor.shikiapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun Theme(content: @Composable () -> Unit) = MaterialTheme(content = content)
