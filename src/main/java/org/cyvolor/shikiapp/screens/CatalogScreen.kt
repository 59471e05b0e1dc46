package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.lazy.grid.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.compose.collectAsLazyPagingItems
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.viewModels.CatalogViewModel
import org.cyvolor.shikiapp.ui.templates.*
import org.cyvolor.shikiapp.utils.navigation.Screen

@Composable
fun CatalogScreen(onNavigate: (Screen) -> Unit, back: () -> Unit) {
    val model: CatalogViewModel = viewModel()
    val list = model.list.collectAsLazyPagingItems()
    Scaffold(topBar = {
        TopAppBar({ Text(stringResource(R.string.text_catalog)) }, navigationIcon = { if (model.route.publisher != null) NavigationIcon(back) })
    }) { values ->
        LazyVerticalGrid(GridCells.Adaptive(120.dp), contentPadding = values) {
            items(list.itemCount) { i -> list[i]?.let { CalendarOngoingCard(it.title, it.score, it.poster) { onNavigate(Screen.Manga(it.id)) } } }
        }
    }
}
