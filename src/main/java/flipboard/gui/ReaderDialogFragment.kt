/*
 * Shows one feed item as a reader page inside a bottom sheet that stays fully expanded, with a
 * toolbar for close, flip and share and a WebView that renders HTML passed in the arguments.
 * newInstance packs the values into a Bundle, onCreate reads them back into the fields, and
 * onCreateDialog inflates the layout, then runs setupBehavior, setupToolbar and setupWebView.
 * onStart depends on the behavior captured in onCreateDialog. Every lifecycle callback also emits
 * a FragmentEvent on a subject that lifecycle() exposes to observers.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.ActionInfo
import flipboard.gui.section.SectionNavigation
import flipboard.gui.section.ShareAction
import flipboard.gui.section.SectionActionRouter
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.messaging.LifecycleProvider
import app.lifecycle.FragmentEvent
import io.reactivex.rxjava3.core.Observable
import res.DrawableIds
import res.LayoutIds
import res.ViewIds
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Argument keys shared by newInstance, which writes them, and onCreate and setupWebView, which
 * read them; changing a key on only one side makes the reader get null or its default.
 */
private const val KEY_READER_DOCUMENT = "reader_document"
private const val KEY_READER_HTML = "reader_html"
private const val KEY_LAUNCH_FROM_INSIDE_FLIPBOARD = "argument_launched_from_inside_flipboard"
private const val KEY_PARTNER_ID = "argument_partner_id"
private const val KEY_ITEM_ID = "argument_item_id"
private const val KEY_SECTION_ID = "argument_section_id"

class ReaderDialogFragment : BottomSheetDialogFragment(), LifecycleProvider<FragmentEvent> {
    /**
     * Assigned in setupBehavior during onCreateDialog and read in onStart, which the fragment
     * lifecycle runs later.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    /**
     * Set only in onCreate when arguments exist, so the fragment must be built through newInstance
     * before setupToolbar or the menu handler read this field or item.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private var readerDocument: ReaderDocument? = null
    private var launchedFromInsideFlipboard = false
    private var partnerId: String? = null
    /**
     * A PublishSubject only passes on events emitted after an observer subscribes; lifecycle()
     * hides it so callers can observe but not emit.
     */
    private val lifecycleSubject = PublishSubject.create<FragmentEvent>()

    // Releasing the back key closes the hosting activity, not just the sheet.
    private fun handleDialogKey(di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the key; any other key or action returns false and is left to
        // the dialog's default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            activity?.finish()
            return true
        }
        return false
    }

    private fun setupBehavior(dialog: BottomSheetDialog) {
        bottomSheetBehavior = dialog.behavior
    }

    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<FLToolbar>(ViewIds.toolbar)
        toolbar.setReaderOptions(true, !launchedFromInsideFlipboard, partnerId)
        toolbar.bindItem(section, item, false, item, "detail", false)
        // The close item is forced to show as an action with the close icon, and refreshMenu is
        // called after the change so the toolbar reflects it.
        val shareMenuItem = toolbar.menu.findItem(ViewIds.action_close)
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        shareMenuItem.isEnabled = true
        shareMenuItem.setIcon(DrawableIds.ic_close)
        toolbar.refreshMenu()
        toolbar.addMenuItemClickListener { item -> handleToolbarMenuItem(item) }
    }

    /**
     * Each handled id returns true; unknown ids return false so the toolbar can pass the click on.
     * Flip and share dismiss the sheet first, then route through a SectionNavigation built by
     * casting the host to FlipboardActivity, which throws if the host is another type. this.item
     * is the fragment's field, not the shadowing MenuItem parameter.
     */
    private fun handleToolbarMenuItem(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == ViewIds.action_close) {
            dialog?.dismiss()
        } else if (id == ViewIds.action_flip) {
            dialog?.dismiss()
            val usageField = "detail"
            val sectionNavigation = SectionNavigation(activity as FlipboardActivity, section, usageField)
            SectionActionRouter.handleFlipInfo(sectionNavigation, ActionInfo.FeedItemInfo(this.item))
        } else if (id == ViewIds.action_share) {
            dialog?.dismiss()
            val usageField = "detail"
            val sectionNavigation = SectionNavigation(activity as FlipboardActivity, section, usageField)
            SectionActionRouter.handleShareInfo(sectionNavigation, ShareAction.SheetInfo(this.item))
        } else {
            return false
        }
        return true
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(view: View) {
        val contentWebView = view.findViewById<WebView>(ViewIds.reader_view_preview)
        contentWebView.webChromeClient = FlipboardWebChromeClient()
        contentWebView.settings.javaScriptEnabled = true
        // Inside apply, a bare readerDocument is the client's property, so the qualified fragment
        // field is copied into it only when non-null.
        contentWebView.webViewClient = ReaderWebViewClient(view.context).apply {
            this@ReaderDialogFragment.readerDocument?.let { doc -> readerDocument = doc }
        }
        // Nothing is loaded when the HTML argument is missing; otherwise the markup is loaded with
        // an empty base URL and no history URL.
        if (arguments != null) {
            arguments?.apply {
                getString(KEY_READER_HTML)?.let { html ->
                    contentWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "")
                }
            }
        }
    }

    override fun lifecycle(): Observable<FragmentEvent> = lifecycleSubject.hide()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
        arguments?.apply {
            // The field's current values, false and null, serve as defaults when a key is absent.
            launchedFromInsideFlipboard =
                getBoolean(KEY_LAUNCH_FROM_INSIDE_FLIPBOARD, launchedFromInsideFlipboard)
            partnerId =
                getString(KEY_PARTNER_ID, partnerId)
            readerDocument = getParcelable(KEY_READER_DOCUMENT)
            // A missing section id becomes an empty string that is still passed to
            // getOrCreateSection; if the item lookup yields null, an empty FeedItem is used.
            section = FlipboardManager.instance.currentUser.getOrCreateSection(getString(KEY_SECTION_ID).orEmpty())
            item = (section.findItemByIdOrDefault(getString(KEY_ITEM_ID)) ?: FeedItem())
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast relies on BottomSheetDialogFragment's super call returning a BottomSheetDialog.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val layout = View.inflate(context, LayoutIds.reader_dialog, null)
        dialog.setContentView(layout)
        // Setup order matters: the behavior must be captured here for onStart, and the toolbar and
        // WebView need the inflated layout.
        setupBehavior(dialog)
        setupToolbar(layout)
        setupWebView(layout)
        dialog.setOnKeyListener { d, keyCode, event ->
            handleDialogKey(d, keyCode, event)
        }
        return dialog
    }

    override fun onDestroy() {
        // Teardown events are emitted before super, so observers react while the fragment is still
        // intact; creation events are emitted after super.
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
        // Each start forces the sheet to expanded, so it never opens partly collapsed.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        // Keep the sheet fully expanded: dragging or half-expanding snaps it back.
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                }
            }
        })
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
    }

    companion object {
        /**
         * JvmStatic exposes this as a static method for Java callers. Every value goes into the
         * arguments Bundle, which the fragment manager keeps when it recreates the fragment, so
         * onCreate can read it again.
         */
        @JvmStatic
        fun newInstance(
            readerDocument: ReaderDocument,
            readerHtmlFile: String,
            itemId: String,
            sectionId: String,
            launchFromInsideFlipboard: Boolean,
            partnerId: String?
        ) = ReaderDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable(KEY_READER_DOCUMENT, readerDocument)
                putString(KEY_READER_HTML, readerHtmlFile)
                // The launch flag is later inverted and passed to the toolbar's reader options.
                putBoolean(KEY_LAUNCH_FROM_INSIDE_FLIPBOARD, launchFromInsideFlipboard)
                putString(KEY_PARTNER_ID, partnerId)
                putString(KEY_ITEM_ID, itemId)
                putString(KEY_SECTION_ID, sectionId)
            }
        }
    }
}
