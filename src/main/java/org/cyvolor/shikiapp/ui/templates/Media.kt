package org.cyvolor.shikiapp.ui.templates

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.states.*
import org.cyvolor.shikiapp.models.ui.MediaStats
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.network.*
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.screens.LabelInfoItem
import org.cyvolor.shikiapp.utils.enums.LinkedType
import org.cyvolor.shikiapp.utils.enums.MangaKind
import org.cyvolor.shikiapp.utils.navigation.Screen

fun getSource(source: String) = if (source == "official_site") R.drawable.web_page else R.drawable.shiki_logotype

fun isManga(kind: String?) = MangaKind.entries.any { it.name.equals(kind, true) }

private val statusTitles = mapOf("anons" to R.string.text_anons, "ongoing" to R.string.text_ongoing, "released" to R.string.text_released)

@Composable
fun StatusInfo(status: String, airedOn: String?, releasedOn: String?) {
    val dates = when {
        airedOn == null -> null
        releasedOn == null -> stringResource(R.string.text_aired_on, airedOn)
        else -> stringResource(R.string.text_released_on, airedOn, releasedOn)
    }
    LabelInfoItem(stringResource(R.string.text_status), listOfNotNull(statusTitles[status]?.let { stringResource(it) } ?: status, dates).joinToString("\n"))
}

@Composable
fun ScoreInfo(score: String) = LabelInfoItem(stringResource(R.string.text_score), "★ $score")

@Composable
private fun SectionTitle(label: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.titleLarge)
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null)
    }
}

private fun Related.screen() = manga?.let { Screen.Manga(it.id) }

@Composable
private fun RelatedItem(item: Related, onNavigate: (Screen) -> Unit) {
    val media = item.manga ?: item.anime ?: return
    ListItem({ Text(media.title) }, Modifier.clickable { item.screen()?.let(onNavigate) }, supportingContent = { Text(item.title) },
        leadingContent = { Poster(media.poster, Modifier.width(48.dp)) })
}

@Composable
fun Related(related: List<Related>, onExpand: () -> Unit, onNavigate: (Screen) -> Unit) {
    Column {
        SectionTitle(stringResource(R.string.text_related), onExpand)
        related.take(3).forEach { RelatedItem(it, onNavigate) }
    }
}

@Composable
private fun ContentList(list: List<Content>, values: PaddingValues, state: LazyListState = LazyListState(), onClick: (Content) -> Unit) {
    LazyColumn(state = state, contentPadding = values) {
        items(list) { item ->
            ListItem({ Text(item.title) }, Modifier.clickable { onClick(item) }, supportingContent = { Text(item.score) },
                leadingContent = { Poster(item.poster, Modifier.width(48.dp)) })
        }
    }
}

@Composable
fun RelatedFull(related: List<Related>, chronology: List<Content>, franchise: List<Content>, visible: Boolean, hide: () -> Unit, onNavigate: (Screen) -> Unit) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Overlay(visible, stringResource(R.string.text_related), hide) { values ->
        Column(Modifier.padding(values)) {
            PrimaryTabRow(tab) {
                listOf(R.string.text_related, R.string.text_chronology, R.string.text_franchise).forEachIndexed { i, title ->
                    Tab(tab == i, { tab = i }, text = { Text(stringResource(title)) })
                }
            }
            val open = { item: Content -> if (isManga(item.kind)) onNavigate(Screen.Manga(item.id)) }
            when (tab) {
                0 -> LazyColumn { items(related) { RelatedItem(it, onNavigate) } }
                1 -> ContentList(chronology, PaddingValues(), onClick = open)
                else -> ContentList(franchise, PaddingValues(), onClick = open)
            }
        }
    }
}

@Composable
fun Profiles(list: List<Profile>, label: String, onExpand: () -> Unit, onNavigate: (Long) -> Unit) {
    Column {
        SectionTitle(label, onExpand)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list) { CalendarOngoingCard(it.title, "", it.poster) { onNavigate(it.id) } }
        }
    }
}

@Composable
fun ProfilesFull(profiles: List<Profile>, expanded: Boolean, label: String, lazyList: LazyListState, onExpand: () -> Unit, onNavigate: (Long) -> Unit) {
    Overlay(expanded, label, onExpand) { values ->
        ContentList(profiles.map { Content(it.id, it.title, it.poster, it.japanese.orEmpty()) }, values, lazyList) { onNavigate(it.id) }
    }
}

@Composable
fun SimilarFull(list: List<Content>, lazyList: LazyListState, expanded: Boolean, onNavigate: (Long) -> Unit, onExpand: () -> Unit) {
    Overlay(expanded, stringResource(R.string.text_similar), onExpand) { values -> ContentList(list, values, lazyList) { onNavigate(it.id) } }
}

@Composable
fun Statistics(stats: MediaStats, visible: Boolean, hide: () -> Unit) {
    Overlay(visible, stringResource(R.string.text_statistics), hide) { values ->
        LazyColumn(contentPadding = values) {
            listOf(R.string.text_score to stats.scores, R.string.text_status to stats.statuses).forEach { (title, list) ->
                val max = list.maxOfOrNull { it.value }?.coerceAtLeast(1) ?: 1
                item { Text(stringResource(title), Modifier.padding(8.dp), style = MaterialTheme.typography.titleMedium) }
                items(list) { stat ->
                    Column(Modifier.padding(horizontal = 8.dp)) {
                        Text("${rateStatuses[stat.name]?.let { stringResource(it) } ?: stat.name}: ${stat.value}")
                        LinearProgressIndicator({ stat.value.toFloat() / max }, Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

/** The fields of a rate: status, score and [progress] (the label of episodes or chapters). */
@Composable
fun RateForm(form: UserRateState, progress: Int) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        rateStatuses.forEach { (key, title) -> FilterChip(form.status == key, { form.status = key }, { Text(stringResource(title)) }) }
    }
    Text("${stringResource(R.string.text_score)}: ${form.score}")
    Slider(form.score.toFloat(), { form.score = (it + .5f).toInt() }, valueRange = 0f..10f, steps = 9)
    OutlinedTextField(form.progress.toString(), { form.progress = it.toIntOrNull() ?: 0 }, label = { Text(stringResource(progress)) })
}

/** The sheet that adds, changes or deletes the user's rate of a title on the site. */
@Composable
fun CreateRate(id: Long, type: LinkedType, rate: UserRate?, onChange: () -> Unit, hide: () -> Unit) {
    val form = rememberRateState()
    val scope = rememberCoroutineScope()
    val anime = type == LinkedType.ANIME
    LaunchedEffect(rate) { form.fill(rate) }
    val send: (suspend () -> Unit) -> Unit = { call ->
        scope.launch { if (load { call() } is Response.Success) { onChange(); hide() } }
    }
    ModalBottomSheet(hide) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            RateForm(form, R.string.text_rate_chapters)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ send { if (rate == null) Network.api.createRate(form.toBody(anime, id, type.api)) else Network.api.updateRate(rate.id, form.toBody(anime)) } }) {
                    Text(stringResource(R.string.text_save))
                }
                if (rate != null) OutlinedButton({ send { Network.api.deleteRate(rate.id) } }) { Text(stringResource(R.string.text_delete)) }
            }
        }
    }
}
