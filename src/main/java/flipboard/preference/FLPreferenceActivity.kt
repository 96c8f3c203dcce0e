/*
 * Hosts the settings screens in one fragment container and opens the screen named by an ordinal
 * passed in the launching intent. Nested preference screens are pushed onto the back stack under
 * their titles. On the main screen, a back stack listener turns that stack into the toolbar title.
 * The title is saved with the instance state and restored on recreation, and back presses pop
 * nested screens before the activity itself handles them.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.settings.EditionPreferenceFragment
import app.settings.PushModeFragment
import app.settings.PushNotificationsFragment
import app.settings.SettingsFragment
import app.settings.WidgetSettingsFragment
import app.startup.LocationHelper
import flipboard.activities.BaseActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent
import res.LayoutIds
import res.StringIds
import res.ViewIds

class FLPreferenceActivity : BaseActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Intents carry these values by ordinal, so reordering or inserting entries changes which
     * screen an existing caller opens.
     */
    enum class TargetScreen {
        Main,
        PushNotifications,
        Widget,
        ReduceDataUsage,
        RegionalEditions
    }

    private lateinit var toolbar: FLToolbar

    override fun getScreenName() = "settings"

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // The preference must name a fragment class, or the !! throws. Its extras become the
        // fragment's arguments.
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, pref.fragment!!)
        fragment.arguments = pref.extras
        supportFragmentManager.beginTransaction()
                .replace(ViewIds.fragmentContainer, fragment)
                .addToBackStack(pref.title.toString())
                .commit()
        // Returning true tells the preference library the navigation has been handled.
        return true
    }

    // Shows the title of the topmost back stack entry, or the settings title when the stack is empty
    private fun updateToolbarTitle(activity: FLPreferenceActivity) {
        if (activity.supportFragmentManager.backStackEntryCount == 0) {
            activity.toolbar.setTitle(StringIds.settingsTitle)
        } else {
            // The top entry is the last index. For example, with three entries it reads entry 2.
            val linkEntry = activity.supportFragmentManager.getBackStackEntryAt(activity.supportFragmentManager.backStackEntryCount - 1)
            activity.toolbar.setTitle(linkEntry.name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.preferenceActivity)

        toolbar = findViewById(ViewIds.toolbar)
        toolbar.resetTitleState()
        setToolbar(toolbar)

        var initialScreen = TargetScreen.Main
        intent.extras?.let { extras ->
            TargetScreen.values().getOrNull(extras.getInt(EXTRA_TARGET_SCREEN, TargetScreen.Main.ordinal))?.let { targetScreen ->
                initialScreen = targetScreen
            }
        }

        when (initialScreen) {
            TargetScreen.PushNotifications -> toolbar.setTitle(StringIds.pushNotificationsTitle)
            TargetScreen.Widget -> toolbar.setTitle(StringIds.widgetTitle)
            TargetScreen.ReduceDataUsage -> toolbar.setTitle(StringIds.reduceDataUsageTitle)
            TargetScreen.RegionalEditions -> toolbar.setTitle(StringIds.regionalEditionsTitle)

            else -> {
                toolbar.setTitle(StringIds.settingsTitle)
                supportFragmentManager.addOnBackStackChangedListener {
                    updateToolbarTitle(this@FLPreferenceActivity)
                }
            }
        }

        // On recreation the fragment manager restores the current fragment itself, so a new one is
        // added and the enter event logged only on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                replace(
                    ViewIds.fragmentContainer,
                    when (initialScreen) {
                        TargetScreen.PushNotifications -> PushNotificationsFragment()
                        TargetScreen.Widget -> WidgetSettingsFragment()
                        TargetScreen.ReduceDataUsage -> PushModeFragment()
                        TargetScreen.RegionalEditions -> EditionPreferenceFragment()
                        else -> SettingsFragment()
                    }
                )
                commit()
            }
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                .submit()
        } else {
            // This restores the title that onSaveInstanceState stored, replacing the title chosen
            // from the intent.
            toolbar.setTitle(savedInstanceState.getCharSequence(SAVED_STATE_TITLE))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence(SAVED_STATE_TITLE, toolbar.title)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Location permission or settings results are forwarded with "settings" as their source.
        LocationHelper.onActivityResult(this, requestCode, resultCode, "settings")
    }

    override fun handleBackPressed(): Boolean {
        // popBackStackImmediate returns false when no nested screen is open, and only then does
        // the base class handle the back press.
        return if (supportFragmentManager.popBackStackImmediate()) { true } else super.handleBackPressed()
    }

    companion object {

        const val EXTRA_TARGET_SCREEN = "extra_target_screen"
        private const val SAVED_STATE_TITLE = "saved_state_title"

        private fun createIntent(context: Context): Intent {
            val intent = Intent(context, FLPreferenceActivity::class.java)
            // NEW_TASK lets callers start this from a non-Activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }

        @JvmStatic
        fun start(context: Context, targetScreen: TargetScreen) {
            val intent = createIntent(context)
            intent.putExtra(EXTRA_TARGET_SCREEN, targetScreen.ordinal)
            context.startActivity(intent)
        }

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        @JvmStatic
        fun launch(context: Context, targetScreen: TargetScreen) = start(context, targetScreen)
    }
}
