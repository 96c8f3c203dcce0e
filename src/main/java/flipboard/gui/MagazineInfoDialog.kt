package flipboard.gui

import android.os.Bundle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import appcore.R as AppR
import com.flipboard.data.models.ValidSectionLink
import dialogs.ConfirmationDialog
import app.settings.FeatureSettingsFragment
import flipboard.activities.FlipboardActivity
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import uicore.R

/**
 * Dialog that shows a magazine's header, description, owner and notification controls, and
 * contributor list, plus confirmation dialogs for leaving the magazine and removing a contributor.
 */
class MagazineInfoDialog(private val section: Section) : ComposeDialogFragment() {
    companion object Factory {
        fun create(section: Section): MagazineInfoDialog = MagazineInfoDialog(section)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The section is handed to the view model on every onCreate, so its flows are filled
        // before the content first collects them.
        viewModel.setSection(section)
    }

    /**
     * viewModels() resolves lazily, so declaring it below onCreate is fine; the first access is
     * the setSection call.
     */
    private val viewModel: MagazineInfoViewModel by viewModels()

    override val dialogContent = @Composable {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.background)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val sectionTitle = viewModel.sectionTitle.collectAsState().value
            val imageUrl = viewModel.imageUrl.collectAsState().value
            val description = viewModel.description.collectAsState().value
            val commentaries = viewModel.commentaries.collectAsState().value
            val sectionAction = viewModel.sectionAction.collectAsState().value
            val magazineAction = viewModel.magazineAction.collectAsState().value
            val author = viewModel.author.collectAsState().value
            val isOwnerFlag = viewModel.isOwnerFlag.collectAsState().value
            val commentaryState = viewModel.commentaryState.collectAsState().value
            // This is a Compose State read through delegation rather than a flow, so reading it
            // here still recomposes on change.
            val notificationsEnabled by viewModel.notificationsEnabled
            // Local toggle for the remove affordance on contributor rows; remember keeps it across
            // recompositions only, not across recreation.
            var showContributorAction by remember { mutableStateOf(false) }
            
            showTopBar(sectionAction, {
                dialog?.onBackPressed()
            }, {
                // Follow subscribes and Unfollow saves; any other action, such as Owner, makes the
                // top bar action do nothing.
                if (sectionAction == MagazineInfoViewModel.SectionAction.Follow) {
                    viewModel.subscribeToSection(section)
                } else if (sectionAction == MagazineInfoViewModel.SectionAction.Unfollow) {
                    viewModel.saveSection(section)
                }
            })
            
            showInfoHeader(sectionTitle, author, isOwnerFlag, commentaries, commentaryState, imageUrl)
            
            Column(
                modifier = Modifier
                    .background(colorResource(R.color.background))
                    .fillMaxSize()
                    .weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    if (description.isNotEmpty()) {
                        item(key = "description") {
                            showInfoDescription(description)
                        }
                    }
                    
                    if (sectionAction == MagazineInfoViewModel.SectionAction.Owner) {
                        item(key = "ownerActions") {
                            showOwnerActions({
                                // The host activity may be gone while the dialog is still
                                // composed; when it is null the tap is ignored.
                                activity?.let {
                                    viewModel.showEditMagazineDialog(it as FlipboardActivity, section)
                                }
                            }, {
                                activity?.let {
                                    viewModel.trackMagazineView(it as FlipboardActivity, section)
                                }
                            })
                        }
                    }
                    
                    if (FeatureSettingsFragment.isNotificationSectionEnabled()) {
                        item(key = "notificationSection") {
                            showNotificationsSection(notificationsEnabled, { checked ->
                                viewModel.onNotificationsToggleChanged(checked)
                            })
                        }
                    }
                    
                    item(key = "contributorHeader") {
                        showContributorHeader(sectionAction, magazineAction, commentaries.isNotEmpty(), showContributorAction, {
                            when (magazineAction) {
                                MagazineInfoViewModel.MagazineAction.Verify -> {
                                    viewModel.showSectionDialog(activity as FlipboardActivity, section)
                                }
                                MagazineInfoViewModel.MagazineAction.InviteOthers -> {
                                    viewModel.openSectionDetail(activity as FlipboardActivity, section)
                                }
                                MagazineInfoViewModel.MagazineAction.Leave -> {
                                    // Leave only raises the flag that shows the leave
                                    // confirmation; followSection runs from that dialog's confirm
                                    // button.
                                    viewModel.setFollowedFlag(true)
                                }
                                else -> {}
                            }
                        }, {
                            // Flips every contributor row between normal and remove mode at once.
                            showContributorAction = !showContributorAction
                        })
                    }
                    
                    // The owner row sits above all contributors, so it is always first and is last
                    // only when there are no commentaries.
                    author?.let {
                        item(key = "ownerItem") {
                            showContributorItem(
                                it.authorDisplayName,
                                null,
                                it.authorImage?.largestAvailableUrl,
                                false,
                                true,
                                commentaries.isEmpty(),
                                true,
                                { openSectionLink(section.meta.profileSectionLink?.toValidSectionLink()) },
                                {}
                            )
                        }
                    }
                    
                    itemsIndexed(
                        items = commentaries,
                        key = { _, commentary -> commentary.id ?: "" }
                    ) { index, commentary ->
                        showContributorItem(
                            commentary.authorDisplayName ?: "",
                            commentary.authorDescription,
                            commentary.authorImage?.largestAvailableUrl,
                            showContributorAction,
                            index == 0 && author == null,
                            index == commentaries.size - 1,
                            false,
                            {
                                // Only a profile link is opened; with none, openSectionLink
                                // receives null and nothing happens.
                                val sectionLink = commentary.sectionLinks?.firstOrNull { it.isProfileLink }
                                openSectionLink(sectionLink)
                            },
                            {
                                // The selection is stored before the dialog flag is raised, so the
                                // confirmation text can show this contributor's name.
                                viewModel.selectedCommentary.value = commentary
                                viewModel.setOwnerFlag(true)
                            }
                        )
                    }

                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }
            
            // Both confirmation dialogs are composed after the list so they draw over it, and each
            // stays hidden until its view-model flag is set.
            displayConfirmRemoveContributorDialog()
            // A section without a title yields an empty name in the leave message.
            displayConfirmLeaveMagazineDialog(section.title ?: "")
        }
    }

    @Composable
    private fun displayConfirmLeaveMagazineDialog(title: String) {
        AnimatedVisibility(visible = viewModel.isFollowedFlag) {
            ConfirmationDialog(
                onDismissRequest = { viewModel.setFollowedFlag(false) },
                confirmText = stringResource(R.string.leave),
                onConfirm = { viewModel.followSection(section) },
                dismissText = stringResource(R.string.cancel),
                title = {
                    Text(text = stringResource(R.string.leave_magazine_title))
                },
                text = {
                    Text(text = stringResource(AppR.string.leave_magazine_message, title))
                }
            )
        }
    }

    @Composable
    private fun displayConfirmRemoveContributorDialog() {
        // Confirm acts on whatever commentary is currently selected; dismissing clears that
        // selection so a stale name is not reused.
        AnimatedVisibility(visible = viewModel.isRemoveContributorDialogVisible) {
            ConfirmationDialog(
                onDismissRequest = { viewModel.setOwnerFlag(false) },
                confirmText = stringResource(R.string.remove),
                onConfirm = { viewModel.selectCommentary(section, viewModel.selectedCommentary.value) },
                dismissText = stringResource(R.string.cancel),
                onDismiss = { viewModel.selectedCommentary.value = null },
                title = {
                    Text(text = stringResource(R.string.remove_contributor_title))
                },
                text = {
                    Text(
                        text = stringResource(
                            R.string.remove_contributor_message,
                            viewModel.selectedCommentary.value?.authorDisplayName ?: ""
                        )
                    )
                }
            )
        }
    }

    /**
     * A null link or a detached fragment makes this a no-op; "magazine_view" is passed along with
     * every open.
     */
    private fun openSectionLink(sectionLink: ValidSectionLink?) {
        if (sectionLink != null) {
            context?.let { ctx ->
                viewModel.sectionLinkOpener.open(ctx, sectionLink, "magazine_view")
            }
        }
    }
}
