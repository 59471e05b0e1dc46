package org.cyvolor.shikiapp

import org.cyvolor.shikiapp.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest(signedIn = false) {
    @Test
    fun signsInWithCodeAndOut() {
        click("Lists")
        click("Open sign-in page")
        assertTrue(startedLink()!!.startsWith(stub.url + "oauth/authorize?client_id="))
        click("Sign in")
        waitText("Enter the code")
        type("Authorization code", "code-1")
        click("Sign in")
        waitText("Anna / Женщина / на сайте с 2019 г.")
        assertEquals(1L, Preferences.userId)
        clickNear(null, -1)
        waitText("Open sign-in page")
        assertEquals(null, Preferences.token)
    }
}
