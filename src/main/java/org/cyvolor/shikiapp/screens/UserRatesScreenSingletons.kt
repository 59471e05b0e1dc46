/*
 * Holds the fixed composable content that the user rate screens pass into Compose slots: icons,
 * button labels, a loading overlay and an empty-list placeholder. None of these captures outer
 * state, so each is built once, when the object is first used. The receiver of each lambda decides
 * which slot accepts it. Plain lambdas fit icon slots and RowScope fits button content.
 * AnimatedVisibilityScope fits AnimatedVisibility content, and LazyItemScope fits a lazy list
 * item. Text is read through stringResource during composition, so it follows the current locale.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import org.cyvolor.shikiapp.R

/**
 * Each lambda is held in a val of this object, so every caller reuses the same instance on every
 * recomposition.
 */
object UserRatesScreenSingletons {
   /**
    * Both media icons come from vector drawables and have no content description, so any spoken
    * label must come from the surrounding control.
    */
   internal val animeIcon: @Composable () -> Unit = {
      Icon(painterResource(R.drawable.vector_anime), null)
   }

   internal val mangaIcon: @Composable () -> Unit = {
      Icon(painterResource(R.drawable.vector_manga), null)
   }

   /**
    * Button content in a Row: the label comes first, then the arrow. The auto-mirrored arrow flips
    * to point left in right-to-left layouts.
    */
   internal val toProfileLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.text_to_profile))
      Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null)
   }

   /**
    * Plain text with no arrow, unlike toProfileLabel, for the same RowScope button slot.
    */
   internal val saveLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.text_save))
   }

   internal val cancelLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.text_cancel))
   }

   /**
    * A null content description means accessibility services do not announce this icon.
    */
   internal val deleteIcon: @Composable () -> Unit = {
      Icon(painterResource(R.drawable.vector_trash), null)
   }

   /**
    * Icons.Default refers to the filled icon set, so this draws the filled plus sign.
    */
   internal val incrementIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Add, null)
   }

   // Dimmed full-screen overlay with a progress indicator in the middle
   internal val loadingOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
      Box(
         modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.3f))
            .clickable(false) {},
         contentAlignment = Alignment.Center
      ) {
         // Drawn in onPrimary rather than the indicator's default color.
         CircularProgressIndicator(color = MaterialTheme.colorScheme.onPrimary)
      }
   }

   /**
    * fillParentMaxSize stretches this single item to the list's viewport, so the empty-state text
    * centers on screen instead of at the top.
    */
   internal val emptyList: @Composable LazyItemScope.() -> Unit = {
      Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
         // The text is the only child, and contentAlignment centers it both ways inside the
         // stretched Box.
         Text(stringResource(R.string.text_empty))
      }
   }
}
