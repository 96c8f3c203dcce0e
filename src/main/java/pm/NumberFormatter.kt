package pm

import java.text.NumberFormat

object NumberFormatter {
    /** The number in the default locale's format, with at least minDigits integer digits. */
    @JvmStatic
    fun format(value: Int, minDigits: Int): String =
        NumberFormat.getIntegerInstance().apply { minimumIntegerDigits = minDigits }.format(value.toLong())
}
