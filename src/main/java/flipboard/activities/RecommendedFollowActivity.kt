/*
 * Shows a recommended-follow screen built from stored branch properties and records the user's
 * choice in the first-launch topic list. On create, the views are looked up and the view model
 * supplies the properties. If there are none, the activity finishes with a failure result;
 * otherwise the content is bound and the two buttons are wired. Follow appends a followed topic
 * for the promoted section, while skip removes that section's entries. Both commit the list and
 * log an exit event, and an enter event is logged once binding is done.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import com.flipboard.data.models.BranchProperties
import flipboard.gui.lazyDimensionPixelSize
import flipboard.gui.section.AvatarDrawables.createAvatarDrawable
import flipboard.model.TopicInfo
import flipboard.util.ImageLoader.createRequestFactory
import crash.reportThrowable
import resources.R
import flipboard.activities.FirstLaunchTopics

class RecommendedFollowActivity : RecommendedFollowActivityBase() {
    companion object Starter {
        /**
         * Starts the screen with a plain intent and no extras, since its data comes from the view
         * model.
         */
        fun start(activity: FlipboardActivity) {
            val intent = Intent(activity, RecommendedFollowActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * Keeps track of branch properties, loaded from [RecommendedFollowViewModel]
     */
    lateinit var branchProperties: BranchProperties

    private val viewModel: RecommendedFollowViewModel by viewModels()

    /**
     * Size of the generated avatar
     */
    private val iconSize: Int by lazyDimensionPixelSize(R.dimen.default_detail_list_image_height)

    lateinit var loadingView: View
    lateinit var userTitleView: TextView
    lateinit var avatarView: ImageView
    lateinit var followPropositionView: TextView
    lateinit var skipButton: View
    lateinit var followButton: View

    override fun getScreenName(): String = "recommended_follow_on_first_launch_activity"

    /**
     * Binds branch properties to the UI
     */
    private fun bindProperties(branchProperties: BranchProperties) {
        // The field is lateinit, so reading it before this assignment throws.
        this.branchProperties = branchProperties
        loadingView.visibility = View.GONE
        followButton.visibility = View.VISIBLE // show content
        skipButton.visibility = View.VISIBLE
        // Takes the first word of the name, e.g. "Ann Lee" gives "Ann"; an empty name gives an
        // empty string because split always returns at least one element.
        val userFirstName = branchProperties.userName.split(" ").first()
        userTitleView.text = branchProperties.userName
        // The string resource is formatted with the first name and then the section title, in that
        // order.
        followPropositionView.text = getString(R.string.recommended_follow_proposition)
                .format(userFirstName, branchProperties.sectionTitle)
        // With no image URL, a generated avatar drawn from the first name at iconSize pixels is
        // shown; otherwise the image is loaded from the URL.
        if (branchProperties.userImageUrl == null) {
            val avatar = createAvatarDrawable(this, userFirstName, iconSize)
            avatarView.setImageDrawable(avatar)
        } else {
            val imageLoaderRequestFactory = createRequestFactory(this)
            imageLoaderRequestFactory.fromUrl(branchProperties.userImageUrl)
                    .into(avatarView)
        }
    }

    private fun onFollowClicked(branchProperties: BranchProperties, view: View) {
        // Follow reports RESULT_FIRST_USER + 1 as its result, while skip sets no result.
        setResult(RESULT_FIRST_USER + 1)
        // use FirstLaunchTopics to record what the user follows
        val firstTimeFollows = FirstLaunchTopics.topics.toMutableList()
        firstTimeFollows.add(TopicInfo(
                branchProperties.userFromSectionId,
                null,
                true))
        FirstLaunchTopics.topics = firstTimeFollows
        FirstLaunchTopics.commit(this, screenName)
        viewModel.logExit(true)
    }

    private fun onSkipClicked(branchProperties: BranchProperties, view: View) {
        val firstTimeFollows = FirstLaunchTopics.topics.toMutableList()
        // remove previously stored promoted section from list of follows
        firstTimeFollows.removeIf { topicInfo -> topicInfo.remoteid == branchProperties.userFromSectionId }
        FirstLaunchTopics.topics = firstTimeFollows
        FirstLaunchTopics.commit(this, screenName)
        viewModel.logExit(false)
    }

    private fun onBranchError(throwable: Throwable) {
        reportThrowable(throwable)
        throwable.printStackTrace()
        val intent = Intent()
        // The error is reported first, then the activity finishes with RESULT_CANCELED and
        // branch_failure set to true.
        intent.putExtra("branch_failure", true)
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.recommended_follow_activity)
        loadingView = findViewById(R.id.recommended_follow_activity_is_loading_view)
        userTitleView = findViewById(R.id.recommended_follow_activity_name_view)
        avatarView = findViewById(R.id.recommended_follow_activity_avatar_view)
        followPropositionView = findViewById(R.id.recommended_follow_activity_proposition_view)
        skipButton = findViewById(R.id.recommended_follow_activity_skip_view)
        followButton = findViewById(R.id.recommended_follow_activity_follow_button)

        // When the properties are null, the screen ends through onBranchError before any binding
        // or listeners, and no enter event is logged.
        val branchProperties = viewModel.getBranchProperties(this)
        if (branchProperties == null) {
            onBranchError(IllegalStateException("No branch properties given to open recommended follow activity"))
            return
        }
        bindProperties(branchProperties)
        // The listeners capture the local non-null properties value, not the field.
        followButton.setOnClickListener {
            onFollowClicked(branchProperties, it)
        }
        skipButton.setOnClickListener {
            onSkipClicked(branchProperties, it)
        }
        viewModel.logEnter()
    }
}
