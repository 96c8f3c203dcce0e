/*
 * Tests the config objects that read the "flipboard_settings" preferences. ServerConfigImpl gives
 * a default base URL until an override is saved. The locale object from ConfigCacheFactory follows
 * the device locale until a content guide locale is saved. AppInfoImpl names the app by its id.
 * tearDown clears the preferences and restores the default Locale, so no test leaks state into the
 * next one.
 */
package config

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FlapRequestConfigTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val settings = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
    private val defaultLocale = Locale.getDefault()

    @After
    fun tearDown() {
        settings.edit().clear().commit()
        Locale.setDefault(defaultLocale)
    }

    @Test
    fun serverConfigUsesDefaultUntilAnOverrideIsSaved() {
        val config = ServerConfigImpl(settings, "http://127.0.0.1:8080")
        assertEquals("http://127.0.0.1:8080", config.baseUrl)
        assertFalse(config.isJaegerDebugEnabled)

        settings.edit().putString("pref_key_flap_base_url_override", "https://staging.example").commit()
        // The same config instance returns the override after it is saved, so baseUrl is read from
        // the preferences on each access rather than fixed at construction.
        assertEquals("https://staging.example", config.baseUrl)
    }

    @Test
    fun localeFollowsContentGuideChoiceElseDevice() {
        Locale.setDefault(Locale("fr", "FR"))
        // The preferences are passed through ErrorReporterFactory.provide, and the result goes to
        // ConfigCacheFactory.provide. With the device set to fr_FR, language is "fr" and localeCg
        // joins language and country with an underscore.
        val locale = ConfigCacheFactory.provide(ErrorReporterFactory.provide(settings))
        assertEquals("fr", locale.language)
        assertEquals("fr_FR", locale.localeCg)

        settings.edit().putString("content_guide_locale", "en_GB").commit()
        // The same object returns the saved content guide locale once it exists, so the choice is
        // made on each read.
        assertEquals("en_GB", locale.localeCg)
    }

    @Test
    fun appInfoNamesTheAppByItsId() {
        val info = AppInfoImpl("flipboard", "1.0", 1, "14", 34, "Google", "Pixel", false, false)
        assertEquals("flipboard", info.appName)
        // The check confirms that AppInfoImpl is also usable wherever an AppConfigProvider is
        // expected.
        assertTrue(info is AppConfigProvider)
    }
}
