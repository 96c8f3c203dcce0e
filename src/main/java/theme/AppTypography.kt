/*
 * Defines fixed Compose text styles, all sharing one font family.
 */
package theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.ui.textview.Fonts

/**
 * Typography of the magazine info screens. Colors are set by the callers.
 */
object AppTypography {
    val fontFamily: FontFamily = Fonts.fontFamily

    object TitleTextStyles {
        val title: TextStyle = TextStyle(
            fontFamily = fontFamily,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 24.sp,
        )
    }

    object LabelTextStyles {
        /**
         * This has the same metrics as TagTextStyles.secondary: 13sp, normal weight and 18sp line
         * height. They are separate objects, so changing one leaves the other as it is.
         */
        val subtitle: TextStyle = TextStyle(
            fontFamily = fontFamily,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 18.sp,
        )
    }

    object TagTextStyles {
        val description: TextStyle = TextStyle(
            fontFamily = fontFamily,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 22.sp,
        )
        /**
         * This matches description's 15sp size but uses Medium weight and a tighter 20sp line
         * height instead of 22sp.
         */
        val primary: TextStyle = TextStyle(
            fontFamily = fontFamily,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
        val secondary: TextStyle = TextStyle(
            fontFamily = fontFamily,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 18.sp,
        )
    }
}
