/*
 * Composables that draw modal bottom sheets for a detail screen: two action sheets and two
 * scrollable list sheets. The action sheets report most taps back as ContentDetailEvent values
 * through onEvent, while website and external-link rows open a URI directly through a UriHandler.
 * Rows for rating and favouriting appear only when Preferences.token is non-null, and they show a
 * small spinner while their AsyncData is Loading. The list sheets take a plain hide callback for
 * dismissal. The caller owns each SheetState and decides when a sheet is composed.
 */
package org.cyvolor.shikiapp.ui.templates

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.models.ui.ExternalLink
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.network.response.AsyncData
import org.cyvolor.shikiapp.utils.Preferences

/**
 * Action sheet for media. The rate row reads its label from three states: Loading shows a loading
 * text, Success with null data offers to add a rate, and Success with a value offers to change it.
 */
@Composable
fun BottomSheet(
    state: SheetState,
    rate: AsyncData<UserRate?>,
    favoured: AsyncData<Boolean>,
    toggleFavourite: () -> Unit,
    onEvent: (ContentDetailEvent) -> Unit,
) {
    // Swiping the sheet away emits ShowSheet, so whatever the handler does for that event also
    // runs on dismissal.
    ModalBottomSheet(onDismissRequest = { onEvent(ContentDetailEvent.ShowSheet) }, sheetState = state) {
        // Both rows below need a stored token, so without one the sheet shows only the copy and
        // browser rows.
        if (Preferences.token != null) {
            ListItem(
                headlineContent = {
                    Text(
                        text = stringResource(
                            when (rate) {
                                // This when is used as a value, so it must be exhaustive; adding a
                                // new AsyncData case would require a branch here and in the other
                                // whens on AsyncData.
                                AsyncData.Loading -> R.string.text_loading
                                is AsyncData.Success -> if (rate.data == null) R.string.text_add_rate else R.string.text_change_rate
                            }
                        )
                    )
                },
                modifier = Modifier.clickable(onClick = { onEvent(ContentDetailEvent.Media.ShowRate) }),
                leadingContent = {
                    when (rate) {
                        // The 24dp spinner matches the default icon size, so the row does not
                        // change height when loading finishes.
                        AsyncData.Loading -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        is AsyncData.Success -> Icon(Icons.Outlined.Edit, null)
                    }
                },
            )
            // Clicks are disabled while favoured is Loading, so toggleFavourite runs only once a
            // Success value is shown. In Success, true gives a red heart and the remove label;
            // false gives the theme content colour and the add label.
            ListItem(
                headlineContent = {
                    Text(
                        text = stringResource(
                            when (favoured) {
                                AsyncData.Loading -> R.string.text_loading
                                is AsyncData.Success -> if (favoured.data) R.string.text_remove_fav else R.string.text_add_fav
                            }
                        )
                    )
                },
                modifier = Modifier.clickable(
                    enabled = favoured is AsyncData.Success,
                    onClick = toggleFavourite
                ),
                leadingContent = {
                    when (favoured) {
                        AsyncData.Loading -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        is AsyncData.Success -> Icon(
                            imageVector = Icons.Default.Favorite,
                            contentDescription = null,
                            tint = if (favoured.data) Color.Red else LocalContentColor.current
                        )
                    }
                }
            )
        }
        // This row does not copy anything itself; it emits ShowLinks and leaves the next step to
        // the event handler.
        ListItem(
            headlineContent = { Text(stringResource(R.string.text_copy_to_clipboard)) },
            modifier = Modifier.clickable(onClick = { onEvent(ContentDetailEvent.Media.ShowLinks) }),
            leadingContent = { Icon(painterResource(R.drawable.copy_content_clipboard), null) }
        )
        ListItem(
            headlineContent = { Text(stringResource(R.string.text_in_browser)) },
            modifier = Modifier.clickable(onClick = { onEvent(ContentDetailEvent.OpenLink) }),
            leadingContent = { Icon(painterResource(R.drawable.shiki_logotype), null) }
        )
    }
}

/**
 * Sheet showing a title above a lazily laid out list of strings, one Text per entry; an empty list
 * leaves only the title.
 */
@Composable
fun SheetColumn(
    list: List<String>,
    state: SheetState,
    label: String,
    onHide: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onHide, sheetState = state) {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.Start,
            Alignment.Top
        ) {
            Text(text = label, Modifier.padding(start = 12.dp, bottom = 8.dp), style = MaterialTheme.typography.titleLarge)
        }
        LazyColumn {
            items(list) {
                Text(
                    it, Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // Reserves space equal to the system bars' bottom inset, so the last item is not drawn
        // under the navigation bar.
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.systemBars))
    }
}

/**
 * Action sheet for a person or character. With the defaults, website is empty so the website row
 * is hidden, and kind is empty so a toggle targets a character. favoured starts as Success(false),
 * so the favourite row is enabled and offers to add.
 */
@Composable
fun BottomSheet(
    sheetState: SheetState,
    website: String = "",
    kind: String = "",
    favoured: AsyncData<Boolean> = AsyncData.Success(false),
    handler: UriHandler = LocalUriHandler.current,
    onEvent: (ContentDetailEvent) -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = { onEvent(ContentDetailEvent.ShowSheet) },
        sheetState = sheetState
    ) {
        if (Preferences.token != null) {
            ListItem(
                headlineContent = {
                    Text(
                        text = stringResource(
                            when (favoured) {
                                AsyncData.Loading -> R.string.text_loading
                                is AsyncData.Success -> if (favoured.data) R.string.text_remove_fav else R.string.text_add_fav
                            }
                        )
                    )
                },
                modifier = Modifier.clickable(enabled = favoured is AsyncData.Success, onClick = {
                    // A non-empty kind marks a person, otherwise the sheet belongs to a character
                    if (kind.isNotEmpty()) {
                        // The kind string is passed unchanged inside the event.
                        onEvent(ContentDetailEvent.Person.ToggleFavourite(kind))
                    } else {
                        onEvent(ContentDetailEvent.Character.ToggleFavourite)
                    }
                }),
                leadingContent = {
                    when (favoured) {
                        AsyncData.Loading -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        is AsyncData.Success -> Icon(
                            imageVector = Icons.Default.Favorite,
                            contentDescription = null,
                            tint = if (favoured.data) Color.Red else LocalContentColor.current
                        )
                    }
                }
            )
        }
        // The website row is shown only for a non-empty string, so openUri never receives an empty
        // URI from this row.
        if (website.isNotEmpty()) {
            ListItem(
                headlineContent = { Text(stringResource(R.string.text_visit_website)) },
                modifier = Modifier.clickable(onClick = { handler.openUri(website) }),
                leadingContent = { Icon(painterResource(R.drawable.web_page), null) }
            )
        }
        // Always present, whether or not a token exists.
        ListItem(
            headlineContent = { Text(stringResource(R.string.text_in_browser)) },
            modifier = Modifier.clickable(onClick = { onEvent(ContentDetailEvent.OpenLink) }),
            leadingContent = { Icon(painterResource(R.drawable.shiki_logotype), null) }
        )
    }
}

/**
 * Sheet listing external links. Tapping a row passes link.url to the handler, which defaults to
 * the composition's LocalUriHandler.
 */
@Composable
fun LinksSheet(list: List<ExternalLink>, state: SheetState, hide: () -> Unit, handler: UriHandler = LocalUriHandler.current) {
    ModalBottomSheet(onDismissRequest = hide, sheetState = state) {
        LazyColumn {
            // A link with an empty source gets a null leadingContent, so it has no icon slot and
            // getSource is not called for it. Otherwise the icon is the drawable returned by
            // getSource for that source.
            items(list) { link ->
                ListItem(
                    headlineContent = { Text(link.source) },
                    modifier = Modifier.clickable { handler.openUri(link.url) },
                    leadingContent = if (link.source.isNotEmpty()) {
                        { Icon(painterResource(getSource(link.source)), null) }
                    } else null
                )
            }
        }
        // Same bottom inset spacer as in SheetColumn, so the last link can scroll clear of the
        // navigation bar.
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.systemBars))
    }
}
