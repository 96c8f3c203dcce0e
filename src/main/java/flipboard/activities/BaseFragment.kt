/*
 * Base fragment that republishes its lifecycle callbacks as a stream of FragmentEvent values, so
 * other code can observe or bind to them through lifecycle(). Creation-side events (ATTACH,
 * CREATE, CREATE_VIEW, START) are sent after the super call, and teardown-side events (STOP,
 * DESTROY_VIEW, DESTROY, DETACH) are sent before it, so observers see each state while the
 * fragment is still in it. When the fragment has an options menu, onViewCreated routes toolbar
 * menu clicks into onOptionsItemSelected. Every activity started through it carries a
 * "launched_by_flipboard_activity" extra.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import flipboard.gui.actionbar.FLToolbar
import app.lifecycle.FragmentEvent
import res.ViewIds
import app.messaging.LifecycleProvider
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.core.Observable

open class BaseFragment : Fragment(), LifecycleProvider<FragmentEvent> {
    /**
     * BehaviorSubject replays the latest event to each new subscriber, so a late observer still
     * learns the current lifecycle state.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()
    /**
     * Cleared in onAttach and set in onDetach, before that event is emitted.
     */
    private var detached: Boolean = false

    /**
     * The nullable cast yields null while the fragment is not attached, and throws if the host
     * activity is not a FlipboardActivity.
     */
    val flipboardActivity: FlipboardActivity?
        get() = activity as FlipboardActivity?

    val hostActivity: FlipboardActivity?
        get() = flipboardActivity

    private fun onToolbarMenuItemSelected(item: MenuItem): Boolean = onOptionsItemSelected(item)

    /**
     * hide() exposes only the Observable side, so callers cannot push events into the subject.
     */
    override fun lifecycle(): Observable<FragmentEvent> = lifecycleSubject.hide()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        // Menu clicks are only hooked up when the fragment declared an options menu.
        if (hasOptionsMenu()) {
            // Falls back to the activity's toolbar when the fragment has none
            val fragmentToolbar: FLToolbar? = view.findViewById<FLToolbar>(ViewIds.toolbar)
                    ?: flipboardActivity?.toolbar
            fragmentToolbar?.addMenuItemClickListener { onToolbarMenuItemSelected(it) }
        }
    }

    override fun startActivity(intent: Intent) {
        // An extra already set by the caller is kept, because it is only added when absent.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }
}
