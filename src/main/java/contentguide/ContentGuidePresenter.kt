package contentguide

import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import flipboard.activities.FlipboardActivity
import flipboard.gui.ContentDrawerAdapter
import flipboard.service.ContentGuideSettings
import io.reactivex.rxjava3.disposables.Disposable
import util.observeOnMain

/**
 * The content guide as pages, one per explore group. It opens on the group targetGroupId names,
 * or on the first group when that is null or not in the guide.
 */
class ContentGuidePresenter(activity: FlipboardActivity, parent: ViewGroup?, private var targetGroupId: String?) {
    private val adapter = ContentDrawerAdapter(activity)
    private val pager = ViewPager2(activity).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        adapter = this@ContentGuidePresenter.adapter
    }
    private var loading: Disposable? = null

    val view: View
        get() = pager

    /**
     * Loads the content guide and shows its groups. A non-null groupId replaces the target group.
     */
    fun start(groupId: String?, navFrom: String?) {
        if (groupId != null) {
            targetGroupId = groupId
        }
        loading?.dispose()
        loading = ContentGuideSettings.loadContentGuide()
            .observeOnMain()
            .subscribe({ holder ->
                val sections = holder.value?.sections ?: return@subscribe
                adapter.setFolders(sections)
                val index = targetGroupId?.let { adapter.indexOfGroup(it) } ?: -1
                if (index >= 0) {
                    pager.setCurrentItem(index, false)
                }
            }, { })
    }

    /** Stops a load still running when the dialog goes away. */
    fun onDismiss() {
        loading?.dispose()
        loading = null
    }
}
