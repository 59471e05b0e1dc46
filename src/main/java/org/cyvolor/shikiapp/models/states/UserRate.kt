/*
 * Holds the editable form for a user's rate as Compose snapshot state, so each field change
 * triggers recomposition. A form is filled from an existing rate or reset, turned into the network
 * rate body, and kept across configuration changes and process recreation by a list saver that
 * rememberRateState hands to rememberSaveable.
 */
package org.cyvolor.shikiapp.models.states

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.network.RateBody
import org.cyvolor.shikiapp.network.RateFields
import org.cyvolor.shikiapp.utils.Preferences

/** The site's rate statuses with their titles. */
val rateStatuses = mapOf(
    "planned" to R.string.status_planned, "watching" to R.string.status_watching, "rewatching" to R.string.status_rewatching,
    "completed" to R.string.status_completed, "on_hold" to R.string.status_on_hold, "dropped" to R.string.status_dropped,
)

/** The form of a rate being added or edited; [id] is 0 for a new rate, [progress] episodes or chapters. */
abstract class UserRateState {
    var id by mutableStateOf(0L)
    var status by mutableStateOf("planned")
    var score by mutableStateOf(0)
    var progress by mutableStateOf(0)
    var visible by mutableStateOf(false)

    // With a null rate every field falls back to the new-rate defaults (id 0, planned, score 0,
    // progress 0); visible is left as it was, so showing the form is separate from loading it.
    fun fill(rate: UserRate?) {
        id = rate?.id ?: 0
        status = rate?.status ?: "planned"
        score = rate?.score ?: 0
        progress = rate?.progress ?: 0
    }
}

/** The form as the site's rate body; [anime] puts the progress into episodes, otherwise into chapters. */
fun UserRateState.toBody(anime: Boolean, targetId: Long? = null, targetType: String? = null) = RateBody(
    RateFields(Preferences.userId.takeIf { targetId != null }, targetId, targetType, score, status, progress.takeUnless { anime }, progress.takeIf { anime })
)

/**
 * Concrete subclass so the saver has something to construct; the base class is abstract.
 */
class UserRateImpl : UserRateState() {
    companion object {
        val saver = listSaver<UserRateImpl, Any>(
            save = { listOf(it.id, it.status, it.score, it.progress, it.visible) },
            restore = {
                UserRateImpl().apply {
                    // Read back by position, so this order must match the save list; a mismatch
                    // fails with ClassCastException on restore.
                    id = it[0] as Long
                    status = it[1] as String
                    score = it[2] as Int
                    progress = it[3] as Int
                    visible = it[4] as Boolean
                }
            },
        )
    }
}

@Composable
fun rememberRateState(): UserRateImpl {
    return rememberSaveable(saver = UserRateImpl.saver) {
        UserRateImpl()
    }
}
