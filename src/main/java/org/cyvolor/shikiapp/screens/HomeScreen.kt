package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.models.viewModels.HomeViewModel
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.ui.templates.*
import org.cyvolor.shikiapp.utils.navigation.Screen

fun randomContentClick(onNavigate: (Any?) -> Unit, item: Content): () -> Unit = { onNavigate(Screen.Manga(item.id)) }

fun trendingContentClick(onNavigate: (Any?) -> Unit, item: Content) = randomContentClick(onNavigate, item)

@Composable
fun HomeScreen(onNavigate: (Screen) -> Unit) {
    val model: HomeViewModel = viewModel()
    val response by model.response.collectAsStateWithLifecycle()
    val open: (Any?) -> Unit = { onNavigate(it as Screen) }
    val key: (Any?) -> Any = { (it as Content).id }
    when (val r = response) {
        is Response.Success -> Column(Modifier.verticalScroll(rememberScrollState())) {
            val (trending, random) = r.data
            Text(stringResource(R.string.text_trending))
            LazyRow {
                val content = TrendingItemContent(trending, open)
                items(trending.size, TrendingItemKey(key, trending), TrendingItemContentType(TrendingDefaultContentType, trending)) { content(this, it) }
            }
            Text(stringResource(R.string.text_random))
            LazyRow {
                val content = RandomItemContent(random, open)
                items(random.size, RandomItemKey(key, random), RandomItemContentType(RandomDefaultContentType, random)) { content(this, it) }
            }
        }
        is Response.Error -> ErrorScreen(model::loadData)
        else -> LoadingScreen()
    }
}
