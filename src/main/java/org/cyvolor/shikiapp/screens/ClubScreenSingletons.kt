/*
 * Holds fixed pieces of club UI as shared composable lambdas: icons, titles, labels, dividers and
 * loading placeholders for members, pictures, clubs, and joining or leaving. Their receiver types
 * decide where each can go: plain slots, lazy list items, lazy grid items or staggered grid items.
 * Labels are read from string resources during composition, so they follow the current locale.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.ui.templates.LoadingScreen

/**
 * Every member is a composable lambda held once in this object, so each use shares one instance.
 * None reads parameters or outer state, so the shared instance draws the same content everywhere.
 */
internal object ClubScreenSingletons {
  /**
   * Renders nothing. Use it where a slot must be filled but should stay empty.
   */
  internal val emptyTitle: @Composable () -> Unit = {}

  /**
   * A null contentDescription makes accessibility services skip this icon, so the surrounding
   * control has to supply the label.
   */
  internal val commentsIcon: @Composable () -> Unit = { Icon(painter =
      painterResource(id =
      R.drawable.vector_comments), contentDescription = null) }

  /**
   * The icon has no description, so its button must give the label.
   */
  internal val moreIcon: @Composable () -> Unit = { Icon(imageVector =
      Icons.Outlined.MoreVert, contentDescription = null) }

  /**
   * The same as emptyTitle, but kept as its own instance for the bottom bar slot.
   */
  internal val emptyBottomBar: @Composable () -> Unit = {}

  /**
   * The LazyItemScope receiver lets this serve directly as item content in a lazy list.
   */
  internal val dividerItem: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }

  /**
   * Draws the same divider as dividerItem, as a separate instance.
   */
  internal val clubDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts.
   */
  internal val arrowIcon: @Composable () -> Unit = { Icon(imageVector =
      Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) }

  /**
   * The text is resolved each time it composes, so a locale change shows up without rebuilding the
   * object.
   */
  internal val membersTitle: @Composable () -> Unit = { Text(text =
      stringResource(id = R.string.text_members)) }

  /**
   * A loading placeholder with 8.dp padding, used as a lazy grid item.
   */
  internal val appendLoading: @Composable LazyGridItemScope.() -> Unit = { LoadingScreen(modifier =
      Modifier.padding(8.dp)) }

  /**
   * Auto-mirrored, so the arrow points the other way in right-to-left layouts.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = null
    )
  }

  /**
   * Draws the same placeholder as appendLoading, kept apart for the refresh state.
   */
  internal val refreshLoading: @Composable LazyGridItemScope.() -> Unit = { LoadingScreen(modifier =
      Modifier.padding(8.dp)) }

  internal val picturesTitle: @Composable () -> Unit = { Text(text =
      stringResource(id = R.string.text_pictures)) }

  /**
   * The same placeholder for staggered grids, which need their own receiver type.
   */
  internal val imagesLoading: @Composable LazyStaggeredGridItemScope.() -> Unit = { LoadingScreen(modifier
      = Modifier.padding(8.dp)) }

  internal val clubsLabel: @Composable () -> Unit = { Text(text = stringResource(id =
      R.string.text_clubs)) }

  /**
   * Identical to the previous lambda but a separate instance.
   */
  internal val clubsTitle: @Composable () -> Unit = { Text(text = stringResource(id =
      R.string.text_clubs)) }

  /**
   * Loaded from a drawable resource, unlike the vector icons above.
   */
  internal val clubsIcon: @Composable () -> Unit = { Icon(painter =
      painterResource(id = R.drawable.vector_clubs), contentDescription = null) }

  /**
   * This pair and the join pair below make the two faces of the membership action.
   */
  internal val leaveLabel: @Composable () -> Unit = { Text(text =
      stringResource(id = R.string.text_leave_club)) }

  internal val leaveIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = null
    )
  }

  internal val joinLabel: @Composable () -> Unit = { Text(text =
      stringResource(id = R.string.text_join_club)) }

  /**
   * The done mark pairs with the join label, while the close mark above pairs with leave.
   */
  internal val joinIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Done,
      contentDescription = null) }
}
