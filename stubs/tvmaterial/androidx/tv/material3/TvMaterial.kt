// Stand-in for androidx.tv:tv-material, which no registry serves: the part of its API the app
// uses, handing on to Compose Material 3. It is compiled with the app as a second source root.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Typography

/** The content colour that Text and Icon take when given none; Material 3's own local. */
val LocalContentColor = androidx.compose.material3.LocalContentColor

/** The theme's colours; border has no Material 3 counterpart but outline. */
class ColorScheme(
    val primary: Color,
    val onPrimary: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    val border: Color,
    val error: Color,
    val secondary: Color,
    val onSecondary: Color,
)

/**
 * Every colour must be passed here, unlike the library's darkColorScheme, whose parameters all
 * have defaults.
 */
fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    onSurfaceVariant: Color,
    border: Color,
    error: Color,
    secondary: Color,
    onSecondary: Color,
) = ColorScheme(
    primary, onPrimary, background, onBackground, surface, onSurface,
    surfaceVariant, onSurfaceVariant, border, error, secondary, onSecondary,
)

private val LocalColorScheme = staticCompositionLocalOf<ColorScheme> { error("No MaterialTheme") }

/** Provides colorScheme and hands it on, mapped, to Material 3's theme with its typography. */
@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) {
    // This takes only a colour scheme, unlike the library's MaterialTheme, which also takes shapes
    // and typography; text styles come from Material 3's theme instead.
    val c = colorScheme
    CompositionLocalProvider(LocalColorScheme provides c) {
        androidx.compose.material3.MaterialTheme(
            colorScheme = androidx.compose.material3.darkColorScheme(
                primary = c.primary,
                onPrimary = c.onPrimary,
                background = c.background,
                onBackground = c.onBackground,
                surface = c.surface,
                onSurface = c.onSurface,
                surfaceVariant = c.surfaceVariant,
                onSurfaceVariant = c.onSurfaceVariant,
                outline = c.border,
                error = c.error,
                secondary = c.secondary,
                onSecondary = c.onSecondary,
            ),
            content = content,
        )
    }
}

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = LocalColorScheme.current
    val typography: Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
    color = color,
    fontWeight = fontWeight,
    overflow = overflow,
    maxLines = maxLines,
    style = style,
)

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)

@Composable
fun Icon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = androidx.compose.material3.Icon(painter, contentDescription, modifier, tint)
