package org.cyvolor.shikiapp.models.viewModels

import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.network.*

class HomeViewModel : ResponseViewModel<Pair<List<Content>, List<Content>>>() {
    init { loadData() }

    override suspend fun fetch() = fetch("popularity") to fetch("random")

    private suspend fun fetch(order: String) = Network.api.mangas("mangas", order, null, 1, 10).map { it.toContent() }
}
