package org.cyvolor.shikiapp.models.states

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SheetState

private fun sheet() = SheetState(true, { 400f }, { 500f })

data class MangaState(
    val showComments: Boolean = false, val showRelated: Boolean = false, val showCharacters: Boolean = false,
    val showAuthors: Boolean = false, val showSimilar: Boolean = false, val showStats: Boolean = false,
    val showSheet: Boolean = false, val showRate: Boolean = false, val showLinks: Boolean = false,
    val lazyCharacters: LazyListState = LazyListState(), val lazyAuthors: LazyListState = LazyListState(),
    val lazySimilar: LazyListState = LazyListState(), val sheetBottom: SheetState = sheet(), val sheetLinks: SheetState = sheet(),
)
