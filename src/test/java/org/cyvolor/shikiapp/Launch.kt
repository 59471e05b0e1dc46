package org.cyvolor.shikiapp

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.*
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start command (not a *Test): `mvn test -Dtest=Launch [-Dlink=URL] [-Dsteps="Text|Label=typed"] [-Dshot=out.png]`. */
@RunWith(RobolectricTestRunner::class)
//@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Launch : AppTest(signedIn = false) {
    // Loads the native graphics on this thread before image loading threads touch it.
    init { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }

    @Test
    fun start() {
        rule.waitForIdle()
        System.getProperty("link")?.takeIf { it.isNotEmpty() }?.let { deliver(it) }
        System.getProperty("steps").orEmpty().split('|').filter { it.isNotEmpty() }.forEach { step ->
            if ('=' in step) type(step.substringBefore('='), step.substringAfter('=')) else click(step)
            Thread.sleep(500)
            rule.waitForIdle()
            generateSequence { startedLink() }.forEach { println("Link handed on: $it") }
        }
        Thread.sleep(1000)
        rule.waitForIdle()
        println("Texts on screen:")
        texts().forEach { println("  $it") }
        System.getProperty("shot")?.takeIf { it.isNotEmpty() }?.let { name ->
            val out = File(name).absoluteFile
            out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $out")
        }
    }
}
