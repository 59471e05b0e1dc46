package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.models.viewModels.HomeViewModel
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.ui.templates.*
import org.cyvolor.shikiapp.utils.navigation.Screen

fun randomContentClick(onNavigate: (Any?) -> Unit, item: Content): () -> Unit = { onNavigate(Screen.Manga(item.id)) }

fun trendingContentClick(onNavigate: (Any?) -> Unit, item: Content): () -> Unit = { onNavigate(Screen.Manga(item.id)) }

@Composable
fun HomeScreen(onNavigate: (Screen) -> Unit) {
    val model: HomeViewModel = viewModel()
    val response by model.response.collectAsStateWithLifecycle()
    val open: (Any?) -> Unit = { onNavigate(it as Screen) }
    val key: (Any?) -> Any = { (it as Content).id }
    when (val r = response) {
        is Response.Success -> Column(Modifier.padding(8.dp).verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
            val (trending, random) = r.data
            Section(R.string.text_trending) {
                val content = TrendingItemContent(trending, open)
                items(trending.size, TrendingItemKey(key, trending), TrendingItemContentType(TrendingDefaultContentType, trending)) { content(this, it) }
            }
            Section(R.string.text_random) {
                val content = RandomItemContent(random, open)
                items(random.size, RandomItemKey(key, random), RandomItemContentType(RandomDefaultContentType, random)) { content(this, it) }
            }
        }
        is Response.Error -> ErrorScreen(model::loadData)
        else -> LoadingScreen()
    }
}

@Composable
private fun Section(title: Int, content: LazyListScope.() -> Unit) {
    Text(stringResource(title), style = MaterialTheme.typography.titleLarge)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
}
