/*
 * Draws a flyer card from a FlyerData: FlyerTemplateRenderer fixes a white box at a 0.7072136
 * width-to-height ratio and hands it to Template1 or Template2 by templateId. Each template
 * measures that box with BoxWithConstraints and draws its background drawable cropped to fill it.
 * It then places the two flags, the rate and the date at offsets and sizes given as fractions of
 * the measured width and height, so the whole layout scales with the box. Flags come from
 * getFlagResource, which maps country codes or English names to flag drawables, and a text glyph
 * from getFlagEmoji is drawn when it returns null. Template1's body also declares local copies of
 * the renderer, both templates and the flag helpers, which read content descriptions and the
 * month-year text from string resources.
 */
package com.melnovo.rs.flyer

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melnovo.rs.R

/**
 * Entry point for drawing a flyer. The caller's modifier comes first in the chain, so its size or
 * padding is applied before the white background and the aspect ratio are added.
 */
@Composable
fun FlyerTemplateRenderer(
    data: FlyerData,
    modifier: Modifier = Modifier
) {
    // aspectRatio makes the height equal to width / 0.7072136, so a 300dp-wide box becomes about
    // 424dp tall. Every fractional offset in the templates assumes this shape.
    Box(
        modifier = modifier
            .background(Color.White)
            .aspectRatio(0.7072136f),
        contentAlignment = Alignment.TopStart
    ) {
        // Any templateId other than 1 or 2, including 0 or a negative id, draws Template1.
        when (data.templateId) {
            1 -> Template1(data)
            2 -> Template2(data)
            else -> Template1(data) // Fallback
        }
    }
}

/**
 * Layout for template 1: background, two flags side by side near mid-height, the rate in a square
 * at the top right and the date in a box at the lower right. Its body also contains local versions
 * of the renderer, both templates and the flag helpers.
 */
@Composable
fun Template1(data: FlyerData) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // maxWidth and maxHeight are read as raw dp floats so they can be multiplied by fractions
        // and turned back into dp or sp. In a 300 by 424dp box, 0.18 of the width is 54dp and 0.50
        // of the height is 212dp.
        val width = maxWidth.value
        val height = maxHeight.value

        // 1. Background Template Image
        Image(
            painter = painterResource(id = R.drawable.template1),
            contentDescription = "Flyer Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // 2. Flags
        val originFlag = getFlagResource(data.originCountryCode)
        // A null result means no drawable is known for the code, and that selects the text
        // fallback below.
        val destFlag = getFlagResource(data.destinationCountryCode)
        
        if (originFlag != null) {
            // The flag box is sized from the width alone, 0.20 by 0.15 of it, so it stays 4:3
            // whatever the height. At width 300 it is 60 by 45dp, and ContentScale.Fit keeps the
            // whole flag inside that box.
            Image(
                painter = painterResource(id = originFlag),
                contentDescription = "Origin Flag",
                modifier = Modifier
                    .offset(x = (width * 0.18f).dp, y = (height * 0.500f).dp)
                    .size(width = (width * 0.20f).dp, height = (width * 0.15f).dp),
                contentScale = ContentScale.Fit
            )
        } else {
            // The fallback glyph sits a little right of and below the image position (0.22 and
            // 0.54 instead of 0.18 and 0.50). Its size is in sp, so it also grows with the user's
            // font scale, while the dp offsets do not.
            Text(
                text = getFlagEmoji(data.originCountryCode),
                modifier = Modifier.offset(x = (width * 0.22f).dp, y = (height * 0.54f).dp),
                fontSize = (width * 0.12f).sp
            )
        }

        // This flag shares the origin flag's y. At width 300 the origin flag spans x 54 to 114dp
        // and this one spans 120 to 180dp.
        if (destFlag != null) {
            Image(
                painter = painterResource(id = destFlag),
                contentDescription = "Destination Flag",
                modifier = Modifier
                    .offset(x = (width * 0.400f).dp, y = (height * 0.500f).dp)
                    .size(width = (width * 0.20f).dp, height = (width * 0.15f).dp),
                contentScale = ContentScale.Fit
            )
        } else {
            // This glyph sits on the same line as the origin glyph, 0.24 of the width to its
            // right.
            Text(
                text = getFlagEmoji(data.destinationCountryCode),
                modifier = Modifier.offset(x = (width * 0.46f).dp, y = (height * 0.54f).dp),
                fontSize = (width * 0.12f).sp
            )
        }

        // 3. Rate
        Box(
            modifier = Modifier
                .offset(x = (width * 0.71f).dp, y = (height * 0.06f).dp)
                .size(width = (width * 0.28f).dp, height = (width * 0.28f).dp),
            contentAlignment = Alignment.Center
        ) {
            // ifBlank falls back to cargoRate when airRate is empty or only whitespace. If both
            // are blank, the square shows cargoRate's blank text. The box is 0.28 of the width on
            // both sides, so it is always square.
            Text(
                text = data.airRate.ifBlank { data.cargoRate },
                color = Color.Black,
                fontSize = (width * 0.10f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        // 4. Date
        Box(
            modifier = Modifier
                .offset(x = (width * 0.59f).dp, y = (height * 0.62f).dp)
                .size(width = (width * 0.35f).dp, height = (height * 0.23f).dp),
            contentAlignment = Alignment.Center
        ) {
            // The column centres the day above the month-year line, and the surrounding box
            // centres the whole column.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The date is split on single spaces, so "X 15 Y Z" gives the day "15" and the
                // month-year "X Y Z". Repeated spaces produce empty parts that shift the
                // positions.
                val dateParts = data.date.split(" ")
                // With fewer than three parts, including an empty date (which splits into one
                // empty part), the whole string is drawn once at a smaller size.
                if (dateParts.size >= 3) {
                    // Day
                    Text(
                        text = dateParts[1],
                        color = Color(0xFF1565C0),
                        fontSize = (width * 0.18f).sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = (width * 0.12f).sp
                    )
                    // Month Year
                    val monthYear = dateParts[0] + " " + dateParts.drop(2).joinToString(" ")
                    // The day's lineHeight (0.12 of the width) is smaller than its font size
                    // (0.18). This line is also pulled up by a further 0.03 of the width, so the
                    // two lines sit tight together.
                    Text(
                        text = monthYear,
                        modifier = Modifier.offset(y = (width * -0.03f).dp),
                        color = Color(0xFF424242),
                        fontSize = (width * 0.04f).sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    Text(
                        text = data.date,
                        color = Color(0xFF1565C0),
                        fontSize = (width * 0.08f).sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }

    // This renderer is local to the top-level Template1's body, so it is visible only to code in
    // that body after this declaration. It draws the same white box and uses the same routing as
    // the top-level renderer.
    @Composable
    fun FlyerTemplateRenderer(
        data: FlyerData,
        modifier: Modifier = Modifier
    ) {
        Box(
            modifier = modifier
                .background(Color.White)
                .aspectRatio(0.7072136f),
            contentAlignment = Alignment.TopStart
        ) {
            when (data.templateId) {
                1 -> Template1(data)
                2 -> Template2(data)
                else -> Template1(data) // Fallback
            }
        }
    }

    // This local Template1 has the same geometry as the top-level one. It differs only in reading
    // content descriptions from string resources and building the month-year line through
    // R.string.month_year_format.
    @Composable
    fun Template1(data: FlyerData) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val width = maxWidth.value
            val height = maxHeight.value

            // 1. Background Template Image
            Image(
                painter = painterResource(id = R.drawable.template1),
                contentDescription = stringResource(R.string.flyer_background_content_desc),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // 2. Flags
            val originFlag = getFlagResource(data.originCountryCode)
            val destFlag = getFlagResource(data.destinationCountryCode)

            if (originFlag != null) {
                Image(
                    painter = painterResource(id = originFlag),
                    contentDescription = stringResource(R.string.origin_flag_content_desc),
                    modifier = Modifier
                        .offset(x = (width * 0.18f).dp, y = (height * 0.500f).dp)
                        .size(width = (width * 0.20f).dp, height = (width * 0.15f).dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = getFlagEmoji(data.originCountryCode),
                    modifier = Modifier.offset(x = (width * 0.22f).dp, y = (height * 0.54f).dp),
                    fontSize = (width * 0.12f).sp
                )
            }

            if (destFlag != null) {
                Image(
                    painter = painterResource(id = destFlag),
                    contentDescription = stringResource(R.string.destination_flag_content_desc),
                    modifier = Modifier
                        .offset(x = (width * 0.400f).dp, y = (height * 0.500f).dp)
                        .size(width = (width * 0.20f).dp, height = (width * 0.15f).dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = getFlagEmoji(data.destinationCountryCode),
                    modifier = Modifier.offset(x = (width * 0.46f).dp, y = (height * 0.54f).dp),
                    fontSize = (width * 0.12f).sp
                )
            }

            // 3. Rate
            Box(
                modifier = Modifier
                    .offset(x = (width * 0.71f).dp, y = (height * 0.06f).dp)
                    .size(width = (width * 0.28f).dp, height = (width * 0.28f).dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = data.airRate.ifBlank { data.cargoRate },
                    color = Color.Black,
                    fontSize = (width * 0.10f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            // 4. Date
            Box(
                modifier = Modifier
                    .offset(x = (width * 0.59f).dp, y = (height * 0.62f).dp)
                    .size(width = (width * 0.35f).dp, height = (height * 0.23f).dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    val dateParts = data.date.split(" ")
                    // The first part and the remaining parts joined with spaces are passed as the
                    // two format arguments of month_year_format. Their order and spacing on screen
                    // therefore come from that resource.
                    if (dateParts.size >= 3) {
                        // Day
                        Text(
                            text = dateParts[1],
                            color = Color(0xFF1565C0),
                            fontSize = (width * 0.18f).sp,
                            fontWeight = FontWeight.Black,
                            lineHeight = (width * 0.12f).sp
                        )
                        // Month Year
                        val monthYear = stringResource(R.string.month_year_format, dateParts[0], dateParts.drop(2).joinToString(" "))
                        Text(
                            text = monthYear,
                            modifier = Modifier.offset(y = (width * -0.03f).dp),
                            color = Color(0xFF424242),
                            fontSize = (width * 0.04f).sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else {
                        Text(
                            text = data.date,
                            color = Color(0xFF1565C0),
                            fontSize = (width * 0.08f).sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }

    // This local Template2 has the same geometry as the top-level Template2. It takes its content
    // descriptions and month-year line from string resources.
    @Composable
    fun Template2(data: FlyerData) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val width = maxWidth.value
            val height = maxHeight.value

            Image(
                painter = painterResource(id = R.drawable.template2),
                contentDescription = stringResource(R.string.flyer_background_2_content_desc),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // 2. Flags
            val originFlag = getFlagResource(data.originCountryCode)
            val destFlag = getFlagResource(data.destinationCountryCode)

            if (originFlag != null) {
                Image(
                    painter = painterResource(id = originFlag),
                    contentDescription = stringResource(R.string.origin_flag_content_desc),
                    modifier = Modifier
                        .offset(x = (width * 0.040f).dp, y = (height * 0.410f).dp)
                        .size(width = (width * 0.22f).dp, height = (width * 0.12f).dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = getFlagEmoji(data.originCountryCode),
                    modifier = Modifier.offset(x = (width * 0.25f).dp, y = (height * 0.35f).dp),
                    fontSize = (width * 0.12f).sp
                )
            }

            if (destFlag != null) {
                Image(
                    painter = painterResource(id = destFlag),
                    contentDescription = stringResource(R.string.destination_flag_content_desc),
                    modifier = Modifier
                        .offset(x = (width * 0.230f).dp, y = (height * 0.410f).dp) // Same y as origin flag
                        .size(width = (width * 0.22f).dp, height = (width * 0.12f).dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = getFlagEmoji(data.destinationCountryCode),
                    modifier = Modifier.offset(x = (width * 0.63f).dp, y = (height * 0.35f).dp),
                    fontSize = (width * 0.12f).sp
                )
            }

            // 4. Date
            Box(
                modifier = Modifier
                    .offset(x = (width * 0.63f).dp, y = (height * 0.22f).dp)
                    .size(width = (width * 0.35f).dp, height = (height * 0.23f).dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                Column(
                    modifier = Modifier.padding(bottom = (height * 0.02f).dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    val dateParts = data.date.split(" ")
                    if (dateParts.size >= 3) {
                        // Day
                        Text(
                            text = dateParts[1],
                            color = Color(0xFFF44336),
                            fontSize = (width * 0.18f).sp,
                            fontWeight = FontWeight.Black,
                            lineHeight = (width * 0.18f).sp
                        )
                        // Month Year
                        val monthYear = stringResource(R.string.month_year_format, dateParts[0], dateParts.drop(2).joinToString(" "))
                        Text(
                            text = monthYear,
                            modifier = Modifier.offset(y = (width * -0.03f).dp),
                            color = Color(0xFF2C1C1C),
                            fontSize = (width * 0.05f).sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else {
                        Text(
                            text = data.date,
                            color = Color(0xFF1565C0),
                            fontSize = (width * 0.08f).sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // 5. Rate
            Box(
                modifier = Modifier
                    .offset(x = (width * 0.76f).dp, y = (height * 0.45f).dp)
                    .size(width = (width * 0.25f).dp, height = (width * 0.15f).dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = data.airRate.ifBlank { data.cargoRate },
                    color = Color(0xFFFF9800),
                    fontSize = (width * 0.07f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    // This is the same lookup table as the top-level getFlagResource, declared locally inside
    // Template1's body.
    fun getFlagResource(countryCode: String): Int? {
        return when (countryCode.uppercase().trim()) {
            "USA", "US", "UNITED STATES", "UNITED STATES OF AMERICA" -> R.drawable.usa
            "CHN", "CN", "CHINA", "PEOPLE'S REPUBLIC OF CHINA" -> R.drawable.china
            "CG", "CD", "DRC", "CONGO", "DEMOCRATIC REPUBLIC OF THE CONGO" -> R.drawable.drc
            else -> null
        }
    }

    // Returns the same fixed one-character string for every input; countryCode is not read.
    fun getFlagEmoji(countryCode: String): String {
        return "\u2753"
    }
}

/**
 * Layout for template 2: flags side by side at 0.41 of the height on the left, the date in a box
 * near the top right anchored to its bottom, and the rate at the right edge lower down. Box draws
 * its children in order, so later elements here paint over earlier ones wherever they overlap.
 */
@Composable
fun Template2(data: FlyerData) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The height is used for vertical offsets and the date box height. Flag and rate sizes are
        // derived from the width only.
        val width = maxWidth.value
        val height = maxHeight.value

        // Crop scales the background to cover the whole box, trimming whatever overflows the
        // 0.7072136 shape.
        Image(
            painter = painterResource(id = R.drawable.template2),
            contentDescription = "Flyer Background 2",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // 2. Flags
        val originFlag = getFlagResource(data.originCountryCode)
        val destFlag = getFlagResource(data.destinationCountryCode)
        
        if (originFlag != null) {
            // The flag box is 0.22 by 0.12 of the width; at width 300 that is 66 by 36dp, with Fit
            // keeping the flag whole inside it.
            Image(
                painter = painterResource(id = originFlag),
                contentDescription = "Origin Flag",
                modifier = Modifier
                    .offset(x = (width * 0.040f).dp, y = (height * 0.410f).dp)
                    .size(width = (width * 0.22f).dp, height = (width * 0.12f).dp),
                contentScale = ContentScale.Fit
            )
        } else {
            // The fallback glyphs do not use the image positions. They sit higher, at 0.35 of the
            // height, at x 0.25 and 0.63 of the width.
            Text(
                text = getFlagEmoji(data.originCountryCode),
                modifier = Modifier.offset(x = (width * 0.25f).dp, y = (height * 0.35f).dp),
                fontSize = (width * 0.12f).sp
            )
        }

        // This flag starts 0.19 of the width to the right of the origin flag, at the same y.
        if (destFlag != null) {
            Image(
                painter = painterResource(id = destFlag),
                contentDescription = "Destination Flag",
                modifier = Modifier
                    .offset(x = (width * 0.230f).dp, y = (height * 0.410f).dp) // Same y as origin flag
                    .size(width = (width * 0.22f).dp, height = (width * 0.12f).dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Text(
                text = getFlagEmoji(data.destinationCountryCode),
                modifier = Modifier.offset(x = (width * 0.63f).dp, y = (height * 0.35f).dp),
                fontSize = (width * 0.12f).sp
            )
        }

        // 4. Date
        Box(
            modifier = Modifier
                .offset(x = (width * 0.63f).dp, y = (height * 0.22f).dp)
                .size(width = (width * 0.35f).dp, height = (height * 0.23f).dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The outer box aligns its content BottomCenter, and this bottom padding of 0.02 of
            // the height lifts the date stack off the box's bottom edge. At height 424 the padding
            // is about 8.5dp.
            Column(
                modifier = Modifier.padding(bottom = (height * 0.02f).dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val dateParts = data.date.split(" ")
                // The split and three-part rule are the same as in Template1. Here the red day's
                // lineHeight equals its font size, and the month-year line is larger, at 0.05 of
                // the width.
                if (dateParts.size >= 3) {
                    // Day
                    Text(
                        text = dateParts[1],
                        color = Color(0xFFF44336),
                        fontSize = (width * 0.18f).sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = (width * 0.18f).sp
                    )
                    // Month Year
                    val monthYear = dateParts[0] + " " + dateParts.drop(2).joinToString(" ")
                    Text(
                        text = monthYear,
                        modifier = Modifier.offset(y = (width * -0.03f).dp),
                        color = Color(0xFF2C1C1C),
                        fontSize = (width * 0.05f).sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    // This fallback uses Template1's blue, not this template's red day colour.
                    Text(
                        text = data.date,
                        color = Color(0xFF1565C0),
                        fontSize = (width * 0.08f).sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // 5. Rate
        Box(
            modifier = Modifier
                .offset(x = (width * 0.76f).dp, y = (height * 0.45f).dp)
                .size(width = (width * 0.25f).dp, height = (width * 0.15f).dp),
            contentAlignment = Alignment.Center
        ) {
            // The rate uses the same airRate-then-cargoRate choice as Template1, drawn in orange
            // at 0.07 of the width inside a 0.25 by 0.15 box.
            Text(
                text = data.airRate.ifBlank { data.cargoRate },
                color = Color(0xFFFF9800),
                fontSize = (width * 0.07f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * The code is upper-cased with Kotlin's locale-independent uppercase() and then trimmed, so " cn "
 * and "China" both match, as do two- or three-letter codes and English names. "CG", "CD", "DRC"
 * and "CONGO" all map to the same drc drawable. Any other value, including an empty string,
 * returns null, which sends the templates to the glyph fallback.
 */
fun getFlagResource(countryCode: String): Int? {
    return when (countryCode.uppercase().trim()) {
        "USA", "US", "UNITED STATES", "UNITED STATES OF AMERICA" -> R.drawable.usa
        "CHN", "CN", "CHINA", "PEOPLE'S REPUBLIC OF CHINA" -> R.drawable.china
        "CG", "CD", "DRC", "CONGO", "DEMOCRATIC REPUBLIC OF THE CONGO" -> R.drawable.drc
        else -> null
    }
}
