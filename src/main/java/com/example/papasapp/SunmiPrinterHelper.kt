/*
 * Drives the built-in receipt printer through a bound printer service. init binds once, and the
 * connection callback stores or drops the service in a volatile field. printReceipt needs that
 * binding to have connected first; otherwise it shows a toast, binds again and returns false. A
 * print resets the printer and can add a header with a logo and text lines. It then prints the
 * receipt body and three line feeds, and reports results through toasts posted to the main thread.
 */
package com.example.papasapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.widget.Toast
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService

object SunmiPrinterHelper {
    /**
     * Volatile so that a service set or cleared by the connection callback is visible to whichever
     * thread later prints.
     */
    @Volatile
    private var printerService: SunmiPrinterService? = null
    /**
     * Posting through a main-looper handler lets toast be called from printer callbacks whatever
     * thread they arrive on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val connectCallback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            printerService = service
            Log.d(TAG, "Printer service connected")
        }

        override fun onDisconnected() {
            printerService = null
        }
    }

    fun init(context: Context) {
        // Binding is skipped only once a service is connected; calls made while a bind is still
        // pending bind again.
        if (printerService != null) return
        try {
            // Passing the application context keeps the binding from holding on to an activity.
            InnerPrinterManager.getInstance()
                .bindService(context.applicationContext, connectCallback)
        } catch (e: InnerPrinterException) {
            Log.e(TAG, "Bind failed", e)
        }
    }

    fun printReceipt(
        receiptText: String,
        context: Context,
        heading: ReceiptHeading? = null,
    ): Boolean {
            // The field is read once into a local, so the null check and every later call use the
            // same instance even if onDisconnected clears the field meanwhile.
            val service = printerService
            if (service == null) {
                Toast.makeText(
                    context,
                    "❌ Impresora no conectada, intente de nuevo",
                    Toast.LENGTH_SHORT
                ).show()
                init(context)
                return false
            } else {
                return try {
                    // Resets the printer state before each receipt so settings from a previous job
                    // do not carry over.
                    service.printerInit(null)

                    if (heading != null && heading.lines.isNotEmpty()) {
                        printCompanyHeader(
                            service = service,
                            context = context,
                            lines = heading.lines,
                            showLogo = heading.showLogo,
                        )
                    }

                    service.printText("$receiptText\n", null)
                    // The callback reports on the queued job, so the success or error toast comes
                    // after printing, while true is returned as soon as the commands are sent.
                    service.lineWrap(3, object : InnerResultCallback() {
                        override fun onRunResult(isSuccess: Boolean) {
                            toast(context, if (isSuccess) "✅ Impreso" else "❌ Error al imprimir")
                        }

                        override fun onReturnString(result: String?) {}
                        override fun onRaiseException(code: Int, msg: String?) {
                            toast(context, "❌ Error: $msg")
                        }

                        override fun onPrintResult(code: Int, msg: String?) {}
                    })
                    true
                } catch (e: RemoteException) {
                    Log.e(TAG, "Print failed", e)
                    toast(context, "❌ Error: ${e.message}")
                    false
                }
            }

    }

    private fun printCompanyHeader(
        service: SunmiPrinterService,
        context: Context,
        lines: List<String>,
        showLogo: Boolean,
    ) {
        // The header is printed under alignment 1; the last step restores alignment 0 so the
        // receipt body does not inherit it.
        service.setAlignment(1, null)

        if (showLogo) {
            // A null logo, a failed bitmap callback and a thrown exception all end in the same
            // warning toast, and the text header still prints.
            try {
                val logo = loadPrintableLogo(context)
                if (logo == null) {
                    toast(
                        context,
                        "⚠️ No se pudo imprimir el logo. Se imprimió el encabezado de texto.",
                    )
                } else {
                    service.printBitmap(logo, object : InnerResultCallback() {
                        override fun onRunResult(isSuccess: Boolean) {
                            if (!isSuccess) {
                                toast(
                                    context,
                                    "⚠️ No se pudo imprimir el logo. Se imprimió el encabezado de texto.",
                                )
                            }
                        }

                        override fun onReturnString(result: String?) {}
                        override fun onRaiseException(code: Int, msg: String?) {
                            Log.e(TAG, "Logo print failed: $code $msg")
                            toast(
                                context,
                                "⚠️ No se pudo imprimir el logo. Se imprimió el encabezado de texto.",
                            )
                        }

                        override fun onPrintResult(code: Int, msg: String?) {}
                    })
                    // One line feed separates the logo from the text lines.
                    service.lineWrap(1, null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Logo print failed", e)
                toast(
                    context,
                    "⚠️ No se pudo imprimir el logo. Se imprimió el encabezado de texto.",
                )
            }
        }

        // Lines are joined with newlines and get a trailing one, e.g. ["A", "B"] prints "A\nB\n".
        service.printText("${lines.joinToString("\n")}\n", null)
        service.setAlignment(0, null)
    }

    /**
     * Returns whether the toast was queued on the main handler; every caller ignores it.
     */
    private fun toast(context: Context, msg: String): Boolean = mainHandler.post {
        Toast.makeText(
            context,
            msg,
            Toast.LENGTH_SHORT
        ).show()
    }

    private const val TAG = "SunmiPrinter"
}
