/*
 * The start (not a test; the test run leaves it out): runs MainActivity under Robolectric with
 * real (NATIVE) graphics against the stand-in backend, and saves a picture of each screen it shows
 * in target/start/. With -Dstart.user=NAME it also logs in as that seeded user (password 1234).
 */
package com.example.papasapp.stub

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.drawToBitmap
import com.example.papasapp.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStub.install()
            System.setProperty("papasapp.server", backend.start())
        }

        override fun after() = backend.stop()
    }).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        save("login")
        val user = System.getProperty("start.user") ?: return
        compose.onNodeWithText("Usuario").performTextInput(user)
        compose.onNodeWithText("Contraseña").performTextInput("1234")
        compose.onNodeWithText("Ingresar").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Cerrar sesión").fetchSemanticsNodes().isNotEmpty() }
        save("home")
    }

    private fun save(name: String) {
        val dir = File("target/start").apply { mkdirs() }
        compose.activityRule.scenario.onActivity { activity ->
            val bitmap = activity.window.decorView.drawToBitmap()
            File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Saved the screen to ${File(dir, "$name.png").absolutePath}")
    }
}
