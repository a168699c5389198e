/*
 * Chooses which header lines and logo a sale's receipt shows, and prepares the logo for thermal
 * printing. receiptHeaderLinesFor joins a business's lines with "\n", and companyHeaderLines
 * splits stored text back into lines. receiptHeading pairs those lines with a logo flag, which
 * CompanyReceiptHeader renders on screen. loadPrintableLogo scales the logo resource to a fixed
 * width and passes every pixel through toBlackAndWhite.
 */
package com.example.papasapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Full company header printed on driver receipts. */
private val FULL_COMPANY_HEADER = listOf(
    "Comercial Ejemplo",
    "Ced Jurídica 3000000000",
    "Teléfono 20000000/ 70000000",
    "Ciudad Ejemplo, Barrio Ejemplo."
)

/**
 * The business header lines a receipt prints, or an empty list for a tax-exempt receipt.
 * Driver receipts always use the full company header; other receipts use the header lines
 * stored on the sale, skipping blank lines.
 */
fun companyHeaderLines(sale: PendingSale): List<String> = when {
    // The tax check runs first, so a tax-exempt driver sale also prints no header.
    sale.tax_rate <= 0.0 -> emptyList()
    sale.user_type == "GARI_DRIVER" -> FULL_COMPANY_HEADER
    // Sales without stored header lines print no lines.
    else -> sale.header_lines?.lines()?.filter { it.isNotBlank() } ?: emptyList()
}

/**
 * The logo flag matters only when lines exist, because CompanyReceiptHeader hides everything for
 * an empty list.
 */
fun receiptHeading(sale: PendingSale): ReceiptHeading =
    // The logo is shown only on driver receipts.
    ReceiptHeading(companyHeaderLines(sale), sale.user_type == "GARI_DRIVER")

// Header lines to store for a sale: null for drivers (they print the full company header),
// otherwise the business's receipt lines joined with "\n", or null when there are none.
fun receiptHeaderLinesFor(userType: String, business: Business?): String? =
    when {
        // Drivers get null even when a business is given.
        userType == "GARI_DRIVER" -> null
        business == null -> null
        else -> business.receiptLines().takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

// Printed-logo threshold on luminance-over-white: below this, the pixel prints as black ink.
private const val BLACK_THRESHOLD = 170

private const val OPAQUE_BLACK = -16777216
private const val OPAQUE_WHITE = -1

// Width in pixels of the logo baked onto printed receipts.
private const val PRINTED_LOGO_WIDTH_PX = 240

/**
 * Blends a channel over white. Alpha 255 returns the channel unchanged, alpha 0 returns 255, and
 * black at alpha 128 gives (0 + 127*255)/255 = 127.
 */
private fun blendOverWhite(alpha: Int, channel: Int): Int = (channel * alpha + (255 - alpha) * 255) / 255

/**
 * Black-and-white pixel for thermal printing.
 *
 * Transparent pixels count as white paper: each channel is blended over white before the
 * luminance is compared against the threshold.
 */
fun toBlackAndWhite(argb: Int): Int {
    // Masking with 0xFF keeps the alpha in 0..255 whatever the sign of argb.
    val alpha = (argb ushr 24) and 0xFF
    val red = blendOverWhite(alpha, (argb shr 16) and 0xFF)
    val green = blendOverWhite(alpha, (argb shr 8) and 0xFF)
    val blue = blendOverWhite(alpha, argb and 0xFF)
    // Takes a weighted integer sum of the channels, with green weighted most. A fully transparent
    // pixel blends to 255 on every channel and comes out white; half-transparent black gives 127,
    // which is below the threshold, so it prints black.
    val luminance = (red * 299 + green * 587 + blue * 114) / 1000
    return if (luminance < BLACK_THRESHOLD) OPAQUE_BLACK else OPAQUE_WHITE
}

/** Returns null when the resource fails to decode. */
fun loadPrintableLogo(context: Context): Bitmap? {
    // inScaled=false keeps the decoded size independent of screen density. ARGB_8888 makes
    // getPixels return 32-bit ARGB values.
    val options = BitmapFactory.Options().apply {
        inScaled = false
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    val master = BitmapFactory.decodeResource(context.resources, R.drawable.logo, options) ?: return null
    // Keeps the aspect ratio by multiplying before dividing: a 480x300 source gives 300*240/480 =
    // 150 rows.
    val height = master.height * PRINTED_LOGO_WIDTH_PX / master.width
    val shrunk = Bitmap.createScaledBitmap(master, PRINTED_LOGO_WIDTH_PX, height, true)
    val pixels = IntArray(PRINTED_LOGO_WIDTH_PX * height)
    // A stride equal to the width packs the rows back to back, matching the array size.
    shrunk.getPixels(pixels, 0, PRINTED_LOGO_WIDTH_PX, 0, 0, PRINTED_LOGO_WIDTH_PX, height)
    for (i in pixels.indices) pixels[i] = toBlackAndWhite(pixels[i])
    return Bitmap.createBitmap(pixels, PRINTED_LOGO_WIDTH_PX, height, Bitmap.Config.ARGB_8888)
}

/**
 * Small business header rendered above receipts. Hidden entirely when there are no header lines.
 */
@Composable
fun CompanyReceiptHeader(heading: ReceiptHeading) {
    // Returning before Column emits nothing at all, including the bottom padding.
    if (heading.lines.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The on-screen logo uses the resource as it is, not the black-and-white printable bitmap.
        if (heading.showLogo) {
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "Logo de Comercial Ejemplo",
                modifier = Modifier
                    .width(120.dp)
                    .height(72.dp),
                contentScale = ContentScale.Fit,
            )
        }

        heading.lines.forEach { line ->
            Text(
                text = line,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
