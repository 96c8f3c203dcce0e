/*
 * Builds Material color palettes from color resources. Both functions read the same resource ids,
 * so the values differ only where a resource has a night-mode variant, or where the builder fills
 * its own defaults for colors not passed, such as secondaryVariant and the isLight flag. Several
 * slots share resources: error reuses primary, onSecondary and onError reuse on_primary, and
 * onSurface reuses on_background. Changing one of those resources therefore changes every slot
 * that reads it.
 */
package app.theme

import androidx.compose.material.Colors
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import palette.R

object ThemeColors {

    /**
     * Marked composable because colorResource resolves colors against the current composition's
     * configuration.
     */
    @Composable
    fun getDefaultLightColors(): Colors {
        return lightColors(
            primary = colorResource(R.color.primary),
            primaryVariant = colorResource(R.color.primary_variant),
            onPrimary = colorResource(R.color.on_primary),
            secondary = colorResource(R.color.secondary),
            onSecondary = colorResource(R.color.on_primary),
            background = colorResource(R.color.background),
            onBackground = colorResource(R.color.on_background),
            surface = colorResource(R.color.surface),
            onSurface = colorResource(R.color.on_background),
            error = colorResource(R.color.primary),
            onError = colorResource(R.color.on_primary),
        )
    }

    /**
     * Passes the same resources as the light palette. darkColors marks the result as not light,
     * which Material components read when picking contrast.
     */
    @Composable
    fun getDefaultDarkColors(): Colors {
        return darkColors(
            primary = colorResource(R.color.primary),
            primaryVariant = colorResource(R.color.primary_variant),
            onPrimary = colorResource(R.color.on_primary),
            secondary = colorResource(R.color.secondary),
            onSecondary = colorResource(R.color.on_primary),
            background = colorResource(R.color.background),
            onBackground = colorResource(R.color.on_background),
            surface = colorResource(R.color.surface),
            onSurface = colorResource(R.color.on_background),
            error = colorResource(R.color.primary),
            onError = colorResource(R.color.on_primary),
        )
    }
}
