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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Launch : AppTest(signedIn = false) {
    @Test
    fun start() {
        rule.waitForIdle()
        System.getProperty("link")?.takeIf { it.isNotEmpty() }?.let { deliver(it) }
        System.getProperty("steps").orEmpty().split('|').filter { it.isNotEmpty() }.forEach { step ->
            if ('=' in step) type(step.substringBefore('='), step.substringAfter('=')) else click(step)
            rule.waitForIdle()
            generateSequence { startedLink() }.forEach { println("Link handed on: $it") }
        }
        // Waits until the screen stops changing: the stand-in answers on other threads.
        // Waits until the screen has not changed for three seconds: the stand-in answers on other threads.
        var last = texts()
        var stable = 0
        while (stable < 3) {
            Thread.sleep(1000)
            rule.waitForIdle()
            stable = if (texts() == last) stable + 1 else 0
            last = texts()
        }
        println("Texts on screen:")
        texts().forEach { println("  $it") }
        System.getProperty("shot")?.takeIf { it.isNotEmpty() }?.let { name ->
            val out = File(name).absoluteFile
            out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $out")
        }
    }
}
