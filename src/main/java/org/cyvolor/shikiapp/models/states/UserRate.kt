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
interface UserRateState {
    var id: Long
    var status: String
    var score: Int
    var progress: Int
    var volumes: Int
    var text: String
    var visible: Boolean

    fun fill(rate: UserRate?) {
        id = rate?.id ?: 0
        status = rate?.status ?: "planned"
        score = rate?.score ?: 0
        progress = rate?.progress ?: 0
        volumes = rate?.volumes ?: 0
        text = rate?.text.orEmpty()
    }
}

/** The form as the site's rate body; [anime] puts the progress into episodes, otherwise into chapters and volumes. */
fun UserRateState.toBody(anime: Boolean, targetId: Long? = null, targetType: String? = null) = RateBody(
    RateFields(
        Preferences.userId.takeIf { targetId != null }, targetId, targetType, score, status,
        progress.takeUnless { anime }, volumes.takeUnless { anime }, progress.takeIf { anime }, text,
    )
)

class UserRateImpl(
    id: Long = 0, status: String = "planned", score: Int = 0, progress: Int = 0, volumes: Int = 0, text: String = "", visible: Boolean = false,
) : UserRateState {
    override var id by mutableStateOf(id)
    override var status by mutableStateOf(status)
    override var score by mutableStateOf(score)
    override var progress by mutableStateOf(progress)
    override var volumes by mutableStateOf(volumes)
    override var text by mutableStateOf(text)
    override var visible by mutableStateOf(visible)

    companion object {
        val saver = listSaver<UserRateImpl, Any>(
            save = { listOf(it.id, it.status, it.score, it.progress, it.volumes, it.text, it.visible) },
            restore = { UserRateImpl(it[0] as Long, it[1] as String, it[2] as Int, it[3] as Int, it[4] as Int, it[5] as String, it[6] as Boolean) },
        )
    }
}

@Composable
fun rememberRateState(): UserRateImpl {
    // The custom saver keeps the rate state across configuration changes and saved-state
    // restoration.
    return rememberSaveable(saver = UserRateImpl.saver) {
        UserRateImpl()
    }
}
