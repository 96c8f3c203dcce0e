/*
 * Shows the content guide in a dialog. create stores the target group id, and onCreateView builds
 * a ContentGuidePresenter for it. onViewCreated starts the presenter and onDismiss notifies it.
 * onResume sizes the window to a fixed dimension in width and to full height.
 */
package flipboard.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import contentguide.ContentGuidePresenter
import dialogs.BaseDialogFragment
import util.findActivity
import util.resolveColor
import flipboard.activities.FlipboardActivity
import res.ColorRes
import res.DimenRes

class TocDialogFragment : BaseDialogFragment() {
    /**
     * Set only in onCreateView, so onViewCreated and onDismiss rely on the view having been
     * created first.
     */
    lateinit var presenter: ContentGuidePresenter
    private var targetGroupId: String? = null

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        // The hosting context must resolve to a FlipboardActivity, or this cast throws.
        val context = inflater.context.findActivity() as FlipboardActivity
        presenter = ContentGuidePresenter(context, group, targetGroupId)
        val view = presenter.view
        view.setBackgroundColor(context.resolveColor(ColorRes.background_color))
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        presenter.onDismiss()
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.let {
            val dimenPixelSize = resources.getDimensionPixelSize(DimenRes.toc_dialog_width)
            it.setLayout(dimenPixelSize, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        presenter.start(null, null)
    }

    companion object {
        fun create(targetGroupId: String?): TocDialogFragment {
            return TocDialogFragment().apply { this.targetGroupId = targetGroupId }
        }
    }
}
