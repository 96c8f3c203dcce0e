/*
 * Covers localeFromString parsing and applyLocaleOverride, which reads PREF_KEY_LOCALE_OVERRIDE
 * from the settings. Applying an override also changes the process-wide default Locale. For that
 * reason tearDown clears the settings and restores the saved default after each test.
 */
package core

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocaleOverridesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val settings = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
    private val defaultLocale = Locale.getDefault()

    @After
    fun tearDown() {
        settings.edit().clear().commit()
        Locale.setDefault(defaultLocale)
    }

    @Test
    fun parsesLanguageCountryAndVariant() {
        assertEquals(Locale("ja"), localeFromString("ja"))
        assertEquals(Locale("pt", "BR"), localeFromString("pt_BR"))
        // A hyphen separates language from country just as an underscore does, so "en-US" and
        // "en_US" give the same Locale.
        assertEquals(Locale("en", "US"), localeFromString("en-US"))
    }

    @Test
    fun withoutOverrideTheContextIsReturnedAsItIs() {
        // assertSame requires the very same Context object when no override is saved, not a
        // wrapped copy.
        assertSame(context, applyLocaleOverride(context, settings))
    }

    @Test
    fun overrideBecomesDefaultAndContextLocale() {
        settings.edit().putString(PREF_KEY_LOCALE_OVERRIDE, "de_DE").commit()
        // With "de_DE" saved, both Locale.getDefault and the first locale of the returned
        // context's configuration become de_DE. The default-locale change is a side effect that
        // outlives this call.
        val localized = applyLocaleOverride(context, settings)
        assertEquals(Locale("de", "DE"), Locale.getDefault())
        assertEquals(Locale("de", "DE"), localized.resources.configuration.locales[0])
    }
}
