/*
 * Stand-in for the built-in receipt printer's SDK (com.sunmi.peripheral.printer), which no registry
 * serves. It has only the members the app calls: binding connects at once, and every text and
 * bitmap sent to the printer is recorded in SunmiPrinterStub.printed so a run can read the printout.
 */
package com.sunmi.peripheral.printer

import android.content.Context
import android.graphics.Bitmap

/** What the stand-in printer was asked to print, in order. */
object SunmiPrinterStub {
    val printed: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun printedText(): String = synchronized(printed) { printed.joinToString("") }
}

class InnerPrinterException(message: String) : Exception(message)

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()
}

abstract class InnerResultCallback {
    abstract fun onRunResult(isSuccess: Boolean)
    abstract fun onReturnString(result: String?)
    abstract fun onRaiseException(code: Int, msg: String?)
    abstract fun onPrintResult(code: Int, msg: String?)
}

class InnerPrinterManager private constructor() {
    /** Connects at once: there is no printer service to wait for. */
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        callback.onConnected(SunmiPrinterService())
        return true
    }

    companion object {
        private val instance = InnerPrinterManager()
        @JvmStatic fun getInstance(): InnerPrinterManager = instance
    }
}

class SunmiPrinterService {
    fun printerInit(callback: InnerResultCallback?) = done(callback)

    fun setAlignment(alignment: Int, callback: InnerResultCallback?) = done(callback)

    fun printText(text: String, callback: InnerResultCallback?) {
        SunmiPrinterStub.printed.add(text)
        done(callback)
    }

    fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?) {
        SunmiPrinterStub.printed.add("[bitmap ${bitmap.width}x${bitmap.height}]\n")
        done(callback)
    }

    fun lineWrap(lines: Int, callback: InnerResultCallback?) {
        SunmiPrinterStub.printed.add("\n".repeat(lines))
        done(callback)
    }

    private fun done(callback: InnerResultCallback?) = callback?.onRunResult(true)
}
