package org.cyvolor.shikiapp.models.states

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
fun rememberRateState(): UserRateImpl {
    // The custom saver keeps the rate state across configuration changes and saved-state
    // restoration.
    return rememberSaveable(saver = UserRateImpl.saver) {
        UserRateImpl()
    }
}
