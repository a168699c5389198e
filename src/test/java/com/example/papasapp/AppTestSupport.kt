package com.example.papasapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.papasapp.stub.AndroidKeyStoreStub
import com.example.papasapp.stub.StubBackend
import com.sunmi.peripheral.printer.SunmiPrinterStub
import java.net.ServerSocket
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/**
 * Base of the app tests: a fresh stand-in backend on this machine's one fixed port (ApiHelper reads
 * the address once per class loader), the key store stand-in, a fresh database, then MainActivity.
 */
abstract class AppTest {
    lateinit var backend: StubBackend

    val compose = createAndroidComposeRule<MainActivity>()

    /** The Room singleton, dropped before each test: each test has a fresh database file. */
    private val dbInstance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStub.install()
            backend = StubBackend(port)
            backend.start()
            dbInstance.set(null, null)
            AppUpdate.isUpdateRequired.value = false
            SunmiPrinterStub.printed.clear()
        }

        override fun after() {
            backend.stop()
            (dbInstance.get(null) as AppDatabase?)?.close()
        }
    }).around(compose)

    fun waitForText(text: String, timeoutMillis: Long = 10_000) = compose.waitUntil(timeoutMillis) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun login(username: String, password: String = "1234") {
        compose.onNodeWithText("Usuario").performTextInput(username)
        compose.onNodeWithText("Contraseña").performTextInput(password)
        compose.onNodeWithText("Ingresar").performClick()
        waitForText("Cerrar sesión")
    }

    fun open(entry: String) {
        compose.onNodeWithText(entry).performScrollTo().performClick()
        compose.waitForIdle()
    }

    companion object {
        /** One port for the whole JVM, published through the property ApiHelper reads. */
        val port: Int = System.getProperty("papasapp.server")?.substringAfterLast(':')?.trimEnd('/')?.toInt()
            ?: ServerSocket(0).use { it.localPort }.also { System.setProperty("papasapp.server", "http://127.0.0.1:$it/") }
    }
}
