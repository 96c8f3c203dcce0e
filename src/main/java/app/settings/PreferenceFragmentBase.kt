package app.settings

import androidx.preference.PreferenceFragmentCompat

/** Base of the settings screens whose @Inject fields the fragment component fills. */
abstract class PreferenceFragmentBase : PreferenceFragmentCompat()
