/*
 * Shows a form for filing an issue: a reporter picked through a live user search, a project area,
 * an issue type, a summary, a description and an optional screenshot. The static start method
 * packs the current section id, the page items, a source URL and the screenshot URI into the
 * intent, and onCreate reads them back. Send runs validateForm, then buildIssue, then submitIssue,
 * which creates the issue and hands the result to ReportBuilder to upload attachments.
 * ReportBuilder reads this activity's currentSection and screenshotUri directly. The chosen
 * reporter is kept in global shared preferences, so the next report starts with it already filled
 * in.
 */
package flipboard.jira

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import app.messaging.NoOpCompletableObserver
import app.messaging.NoOpConsumer
import util.bindToActivity
import util.bindToView
import app.startup.setTitleRes
import app.startup.setUpperTitle
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import util.subscribeOnIo
import util.applySchedulers
import extensions.copyToClipboard
import util.getDrawableCompat
import extensions.hideKeyboard
import extensions.localeTag
import flipboard.activities.BaseActivity
import flipboard.gui.bindActivityView
import flipboard.gui.lazyString
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.User
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import app.rx.TextWatcherObservable
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import flipboard.util.ImageLoader
import json.fromJson
import json.toPrettyJson
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import java.util.concurrent.TimeUnit

class ReportIssueActivity : BaseActivity() {
  private val reporterTextInputLayout: TextInputLayout by bindActivityView(ViewIds.report_issue_reporter_text_input_layout)
  private val reporterAutoCompleteTextView: AutoCompleteTextView by bindActivityView(ViewIds.report_issue_reporter_auto_complete)
  private val reporterChipGroup: ViewGroup by bindActivityView(ViewIds.report_issue_reporter_chip_group)
  private val areaTextInputLayout: TextInputLayout by bindActivityView(ViewIds.report_issue_area_text_input_layout)
  private val areaAutoCompleteTextView: AutoCompleteTextView by bindActivityView(ViewIds.report_issue_area_auto_complete)
  private val issueTypeAutoCompleteTextView: AutoCompleteTextView by bindActivityView(ViewIds.report_issue_type_auto_complete)
  private val summaryTextInputLayout: TextInputLayout by bindActivityView(ViewIds.report_issue_summary_text_input_layout)
  private val summaryTextView: TextView by bindActivityView(ViewIds.report_issue_summary_text)
  private val descriptionTextInputLayout: TextInputLayout by bindActivityView(ViewIds.report_issue_description_text_input_layout)
  private val descriptionTextView: TextView by bindActivityView(ViewIds.report_issue_description_text)
  private val screenshotImageView: ImageView by bindActivityView(ViewIds.report_issue_screenshot_image)
  private val backButton: View by bindActivityView(ViewIds.report_issue_back_button)
  private val sendButton: View by bindActivityView(ViewIds.report_issue_send_button)
  private val requiredErrorMessage: String by lazyString(StringIds.report_issue_field_required)

  /**
   * Looked up once in onCreate from the section id extra. It stays null when no matching section
   * is found, and ReportBuilder and buildIssue then leave out all section data.
   */
  internal var currentSection: Section? = null
    private set
  private var reporter: User? = null
  private var project: JiraProject? = null
  /**
   * Set only from the intent extra. ReportBuilder uploads it as a file, and the preview shows the
   * same URI.
   */
  internal var screenshotUri: Uri? = null
    private set
  /**
   * Always holds a value, so validateForm never checks it. setupIssueTypes resets it to BUG
   * whenever the current choice is not offered for the chosen project.
   */
  private var issueType: IssueType = IssueType.BUG

  /**
   * Left empty, so the base activity's screenshot-and-report action does nothing on this screen.
   */
  override fun takeScreenshotAndReport(section: Section?, items: List<FeedItem>?) {}

  override fun getScreenName() = "report_issue"

  /**
   * super is not called, so back, and the on-screen back button routed here, finish only after the
   * user confirms the discard.
   */
  override fun onBackPressed() {
    MaterialAlertDialogBuilder(this)
        .setTitleRes(StringIds.report_issue_discard_title)
        .setMessage(StringIds.report_issue_discard_message)
        .setPositiveButton(StringIds.report_issue_discard_confirm) { _, _ -> finish() }
        .setNegativeButton(StringIds.report_issue_discard_cancel, null)
        .setCancelable(false).show()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    interceptTouches = false
    currentSection = FlipboardManager.instance.currentUser
        .findSectionById(intent.getStringExtra("extra_current_section_id"))
    setContentView(LayoutIds.activity_report_issue)

    backButton.setOnClickListener { onBackPressed() }

    // The debounce means a search runs only after typing pauses for 500 ms; typing "ali" then
    // "alic" within that time sends one search for "alic". switchMap drops the results of an older
    // query once newer text arrives, and UserSearch never errors, so the stream keeps running.
    TextWatcherObservable
        .textChanges(reporterAutoCompleteTextView)
        .debounce(500L, TimeUnit.MILLISECONDS)
        .switchMap(UserSearch)
        .applySchedulers()
        .doOnNext { users ->
          val view = reporterAutoCompleteTextView
          // An empty list, from blank text, no matches or a failed search, removes the dropdown
          // and its end icon.
          if (users.isEmpty()) {
            view.setAdapter(null)
            reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
          } else {
            view.setAdapter(ArrayAdapter(this, LayoutIds.report_issue_dropdown_item, users.map { it.displayName }))
            // The listener captures this emission's list, so a clicked position points into the
            // same users the adapter shows.
            view.setOnItemClickListener { _, _, position, _ -> setReporter(users[position]) }
            view.showDropDown()
            reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
          }
        }
        .bindToActivity(this)
        .subscribe(NoOpConsumer())

    // Restores the reporter chosen last time; passing true stops this restore from writing the
    // preference back.
    fromJson(SettingsPrefs.getGlobalSharedPrefs().getString("pref_key_previous_selected_reporter", null), User::class.java)
        ?.let { setReporter(it, true) }

    areaAutoCompleteTextView.run {
      setAdapter(ArrayAdapter(
          this@ReportIssueActivity, LayoutIds.report_issue_dropdown_item,
          JiraProject.values().map { it.displayName }))
      setOnItemClickListener { _, _, position, _ ->
        areaTextInputLayout.error = null
        // Adapter rows are built from JiraProject.values() in order, so the clicked position maps
        // straight back to the enum entry.
        project = JiraProject.values()[position]
        // The choice of project changes which issue types are offered, so the type list is rebuilt
        // here.
        setupIssueTypes()
      }
      // With an input type of 0 the field cannot be typed into, and the keyboard is hidden on
      // focus, so these fields act as pick-only dropdowns.
      inputType = 0
      setOnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
          hideKeyboard()
        }
      }
    }

    issueTypeAutoCompleteTextView.run {
      inputType = 0
      setOnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
          hideKeyboard()
        }
      }
    }

    // Runs once with no project chosen, which offers only BUG and TASK.
    setupIssueTypes()

    // Editing clears a required-field error that validateForm set earlier; the description watcher
    // below does the same.
    summaryTextView.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

      override fun afterTextChanged(s: Editable?) {
        summaryTextInputLayout.error = null
      }
    })

    descriptionTextView.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

      override fun afterTextChanged(s: Editable?) {
        descriptionTextInputLayout.error = null
      }
    })

    intent.getParcelableExtra<Uri>("extra_screenshot_uri")?.let {
      screenshotUri = it
      screenshotImageView.setImageURI(it)
    }

    sendButton.setOnClickListener {
      // buildIssue depends on validateForm having confirmed that the reporter and project are set.
      if (validateForm()) {
        submitIssue(buildIssue())
      }
    }
  }

  /**
   * Shows the user as the only chip in the reporter group. The choice is stored for later sessions
   * unless it was itself restored from storage.
   */
  private fun setReporter(user: User, isAutomaticReFill: Boolean = false) {
    reporter = user
    if (!isAutomaticReFill) SettingsPrefs.getGlobalSharedPrefs()
        .edit().putString("pref_key_previous_selected_reporter", user.toString()).apply()
    reporterTextInputLayout.error = null
    reporterTextInputLayout.hideKeyboard()
    reporterAutoCompleteTextView.apply {
      isFocusable = false
      // Because " " is blank, the text watcher above will pass it to UserSearch, which yields an
      // empty list and clears the dropdown.
      setText(" ")
    }
    val chip = Chip(this)
    val avatarUrl = user.avatarUrls["48x48"]
    // A missing or blank 48x48 avatar URL falls back to the placeholder; otherwise the bitmap
    // loads asynchronously, bound to the chip, and AvatarLoader sets it once it arrives.
    if (avatarUrl.isNullOrBlank()) {
      chip.chipIcon = getDrawableCompat(DrawableIds.report_issue_avatar_placeholder)
    } else {
      ImageLoader.createRequestFactory(this).fromUrl(avatarUrl).circleCrop().asBitmap(48, 48)
          .applySchedulers()
          .doOnNext(AvatarLoader(chip))
          .bindToView(chip)
          .subscribe(NoOpConsumer())
    }
    chip.text = user.displayName
    chip.isCloseIconVisible = true
    // Removing the chip clears both the chosen reporter and the stored preference, then makes the
    // field typeable again.
    chip.setOnCloseIconClickListener {
      reporter = null
      SettingsPrefs.getGlobalSharedPrefs()
          .edit().remove("pref_key_previous_selected_reporter").apply()
      reporterChipGroup.removeView(chip)
      reporterAutoCompleteTextView.setFocusableInTouchMode(true)
      reporterAutoCompleteTextView.setText(null)
    }
    // Clearing the group first keeps at most one reporter chip at a time.
    reporterChipGroup.removeAllViews()
    reporterChipGroup.addView(chip)
  }

  private fun setupIssueTypes() {
    // Feature requests are only offered for project 13570
    val list = if (project?.projectId == "13570") {
      listOf(IssueType.BUG, IssueType.FEATURE, IssueType.TASK)
    } else {
      listOf(IssueType.BUG, IssueType.TASK)
    }
    // For example, if FEATURE is selected and the user then switches to a project that does not
    // offer it, the type drops back to BUG.
    if (issueType !in list) {
      issueType = IssueType.BUG
    }
    issueTypeAutoCompleteTextView.run {
      setText(issueType.displayName)
      setAdapter(ArrayAdapter(
          this@ReportIssueActivity, LayoutIds.report_issue_dropdown_item, list.map { it.displayName }))
      // The listener indexes the same list that built the adapter, so positions line up.
      setOnItemClickListener { _, _, position, _ ->
        issueType = list[position]
      }
    }
  }

  /**
   * Each check runs without returning early, so every empty required field shows its error at the
   * same time. It returns true only when all four pass.
   */
  private fun validateForm(): Boolean {
    var valid = true

    if (reporter == null) {
      reporterTextInputLayout.error = requiredErrorMessage
      valid = false
    }

    if (project == null) {
      areaTextInputLayout.error = requiredErrorMessage
      valid = false
    }

    if (summaryTextView.text.isBlank()) {
      summaryTextInputLayout.error = requiredErrorMessage
      valid = false
    }

    if (descriptionTextView.text.isBlank()) {
      descriptionTextInputLayout.error = requiredErrorMessage
      valid = false
    }

    return valid
  }

  /**
   * Assembles the issue from the form, appending device, app and section details to the
   * description.
   */
  private fun buildIssue(): Issue {
    // checkNotNull throws IllegalStateException if this is reached without a passing validateForm.
    val reporter = checkNotNull(this.reporter)
    val project = checkNotNull(this.project)
    val issueType = issueType
    val summary = summaryTextView.text.toString()
    val sourceURL = intent.getStringExtra("extra_source_url")
    // The "\n\n" plus the "\n" separator leave two blank lines after the user's text, e.g.
    // "Crash\n\n\n[UID]: ...". listOfNotNull drops the source URL, partner ID and feed ID lines
    // when there is no value for them.
    val description = listOfNotNull(
        "${descriptionTextView.text}\n\n",
        "[UID]: ${FlipboardManager.instance.currentUser.uid}",
        "[Device Type]: Android," +
            (if (FlipboardManager.instance.isTablet()) "tablet" else "phone") +
            "," + Build.FINGERPRINT,
        "[OS Version]: ${Build.VERSION.RELEASE}",
        "[App Version]: ${FlipboardManager.instance.versionName}",
        "[Device Details]: ${Build.MANUFACTURER},${Build.MODEL}",
        "[Locale]: ${resources.configuration.localeTag()}",
        sourceURL?.let { "[Source URL]: $it" },
        currentSection?.partnerId2?.let { "[Partner ID]: $it" },
        currentSection?.remoteId?.let { "[Feed ID]: $it" }
    ).joinToString("\n")

    return Issue(
        IssueFields(
            Field(project.projectId),
            project.componentId?.let { listOf(Field(it)) },
            when (project) {
              // Only the CLIENT project gets a one-element list, "briefing" or "core" depending on
              // isBriefingPlus; every other project passes null for that field.
              JiraProject.CLIENT -> {
                listOf(
                    FlipboardManager.instance.run {
                      when {
                        isBriefingPlus -> "briefing"
                        else -> "core"
                      }
                    }
                )
              }
              else -> null
            },
            Field(issueType.id),
            Field(reporter.accountId),
            summary,
            description
        )
    )
  }

  private fun submitIssue(issue: Issue) {
    // ReportBuilder sets this on a background thread before uploading attachments, and
    // doOnComplete later reads it on the main thread to build the link.
    var issueKey: String? = null
    // createIssue runs on the IO scheduler and is followed by the attachment upload; the results
    // are handled on the main thread. The progress dialog opens on subscribe and doFinally closes
    // it on both success and failure.
    FlipboardManager.instance
        .jiraManager.service.createIssue(issue)
        .subscribeOnIo()
        .flatMapCompletable(ReportBuilder({ issueKey = it }, this))
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { _ ->
          createProgressDialogBuilder().setMessageRes(StringIds.report_issue_sending)
              .setIndeterminate(true).setCancelable(false).show()
        }
        .doOnComplete {
          val jiraUrl = "https://issues.example/browse/$issueKey"
          // Dismissing the success dialog finishes the activity. On the error path it stays open
          // with the form filled, so the user can send again.
          MaterialAlertDialogBuilder(this).setUpperTitle("Success! Issue filed as $issueKey")
              .setItems(arrayOf<CharSequence>("Copy link", "View Jira"), null)
              .setPositiveButton(StringIds.report_issue_success_ok, null)
              .setOnDismissListener { finish() }
              .setCancelable(false).show()
              .listView
              .setOnItemClickListener { _, _, index, _ ->
                when (index) {
                  // Index 0 and index 1 follow the order of the two items set above.
                  0 -> {
                    copyToClipboard(jiraUrl)
                    toastHelper.showMessage("Jira link copied to clipboard!")
                  }
                  1 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(jiraUrl)))
                }
              }
        }
        .doOnError {
          MaterialAlertDialogBuilder(this@ReportIssueActivity).setTitleRes(StringIds.report_issue_send_failed)
              .setPositiveButton(StringIds.report_issue_send_failed_ok, null).setCancelable(false)
              .show()
        }
        .doFinally { dismissProgressDialog() }
        .subscribe(NoOpCompletableObserver())
  }

  companion object {
    /**
     * Starts the activity; if the intent is too large, it is started again without the page items.
     */
    @JvmStatic
    fun start(context: Context, section: Section?, items: List<FeedItem>?, screenshot: Uri?) {
      // These extra keys are the ones onCreate, buildIssue and ReportBuilder read back.
      val intent = Intent(context, ReportIssueActivity::class.java).apply {
        putExtra("extra_current_section_id", section?.remoteId)
        putExtra("extra_items_on_page", items?.toPrettyJson())
        // A source URL is added only when exactly one item is given; with three items, or none,
        // the extra is null.
        putExtra("extra_source_url", items?.takeIf { it.size == 1 }?.get(0)?.sourceURL)
        putExtra("extra_screenshot_uri", screenshot)
      }

      try {
        context.startActivity(intent)
      } catch (e: TransactionTooLargeException) {
        // Only the serialized page items are dropped on retry; ReportBuilder then gets null for
        // that attachment, while the section, source URL and screenshot are kept.
        intent.removeExtra("extra_items_on_page")
        context.startActivity(intent)
      }
    }
  }
}
