/*
 * Shows one switch per subscribed magazine passed in the fragment arguments, sorted by title and
 * all starting on. Turning a switch off records its magazine id in selectedMagazineIds, and
 * turning it back on removes the id. On stop, the ids are returned as a fragment result and, when
 * there are any, unsubscribed through magazineRepository. With no magazines, onCreatePreferences
 * sets no screen and onCreateView shows a snackbar instead.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.preference.SwitchPreferenceCompat
import coremagazine.CoreMagazineRepository
import res.StringIds
import ui.UiUtils
import com.flipboard.data.models.Magazine
import java.util.Arrays
import javax.inject.Inject
import kotlinx.coroutines.launch

class MagazineSubscriptionFragment : PreferenceFragmentBase() {
    // ids of the magazines whose switch has been turned off
    private val selectedMagazineIds: MutableList<String> = ArrayList()

    @Inject
    lateinit var magazineRepository: CoreMagazineRepository
    /**
     * Set in onCreatePreferences, which PreferenceFragmentCompat calls during onCreate, so the
     * flag is ready when onCreateView reads it.
     */
    private var noSubscriptions = false
    class MagazineComparator
        : Comparator<Magazine> {
        override fun compare(a: Magazine, b: Magazine): Int {
            // compareValues orders by title and places a null title before any non-null one.
            return compareValues(a.title, b.title)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val subscribedMagazinesArray = arguments?.get("extra_data_subscribed_magazines")
            ?.let { it as? Array<Magazine> }
            ?: arrayOf()
        // Sorts the argument array in place when it has more than one element; an empty array maps
        // to an empty result.
        val magazines = subscribedMagazinesArray.takeIf { it.isNotEmpty() }?.let {
            if (subscribedMagazinesArray.size > 1) {
                Arrays.sort(
                    subscribedMagazinesArray
                ) { a: Magazine?, b: Magazine? ->
                    MagazineComparator().compare(a!!,b!!)
                }
            }
            subscribedMagazinesArray
        }
            ?: emptyArray()
        // Returns before setPreferenceScreen, so only the flag records the empty case.
        if(magazines.isEmpty()) {
            noSubscriptions = true
            return
        }
        for (magazine in magazines) {
            val subscribedCheckboxPreference = SwitchPreferenceCompat(context).apply {
                title = magazine.title
                // Each switch starts on, so only turning one off can add its id.
                isChecked = true
                isPersistent = false
                setOnPreferenceChangeListener { preference, newValue ->
                    if (newValue == false) {
                        selectedMagazineIds.add(magazine.id)
                    } else {
                        selectedMagazineIds.remove(magazine.id)
                    }
                    // Returning true lets the switch accept the new value.
                    true
                }
            }
            preferenceScreen.addPreference(subscribedCheckboxPreference)
        }
        setPreferenceScreen(preferenceScreen)
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(layoutInflater, viewGroup, savedInstanceState)
        if (noSubscriptions) {
            val text = getString(StringIds.no_subscribed_magazines)
            // Posted to the view's queue, so the snackbar is shown after onCreateView has returned
            // the view.
            view.post {
                UiUtils.showSnackbarText(
                    view,
                    text,
                    5000
                )
            }
        }

        return view
    }

    override fun onStop() {
        // A result is sent on each stop, even with no ids, so the listener always receives an
        // array, which may be empty.
        val bundle = Bundle()
        bundle.putStringArray(
            "response_data_subscribed_magazines",
            selectedMagazineIds.toTypedArray(),
        )
        setFragmentResult("response_key_subscribed_magazines", bundle)

        if(selectedMagazineIds.isNotEmpty()) {
            // The call runs in the activity's lifecycleScope, so it can outlive this fragment's
            // stop; when activity is null, nothing is launched.
            activity?.lifecycleScope?.launch {
                magazineRepository.setSubscribed(false, selectedMagazineIds)
            }
        }
        super.onStop()
    }
}
