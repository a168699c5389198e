/*
 * Launch activity: it calls SunmiPrinterHelper.init with itself, then shows AppLauncherScreen as
 * its Compose content.
 */
package com.example.papasapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    /**
     * This runs on every recreation, such as after rotation, so init is called again each time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 🚀 CONECTA EL PUENTE DE IMPRESIÓN AL EJECUTAR LA APP
        SunmiPrinterHelper.init(this)
        LocalUserData.adoptExistingSession(this)
        setContent {
            AppLauncherScreen()
        }
    }
}
