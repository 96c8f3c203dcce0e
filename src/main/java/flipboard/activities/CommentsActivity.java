/*
 * Shows the comment thread for one feed item and lets the user post a reply to the thread or to a
 * single comment. onCreate reads the section and item from the intent extras and finishes at once
 * if either can't be resolved. It then picks the config service that must have an account, wires
 * the input and send button, and on phones puts CommentsView inside a bottom sheet whose slide
 * moves the reply composer and fades the send button. submitComment checks for an account and
 * builds the reply target from the shared ReplyHandler. It posts through the flap API on an io
 * thread and handles success, relogin, toxicity warnings and email confirmation on the main
 * thread. A draft survives a pause through the static CommentsView comment cache, written in
 * onSaveInstanceState and read back in onResume.
 */
package flipboard.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.ItemFromServer;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.AdManager;
import flipboard.service.ConfigProvider;
import flipboard.service.DialogHelper;
import flipboard.service.FeedItemCache;
import flipboard.service.FeedItemHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UpdateAndRatePrompts;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialActions;

import java.util.List;
import java.util.Map;

import usage.UsageTracker;

import app.startup.IntentNavigator;
import common.ShareTextHelper;
import app.startup.SignInManager;
import app.startup.UserCommsManager;

import res.DimenRes;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import app.commentary3.ReplyHandler;
import app.commentary3.ReplyTarget;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.messaging.NoOpConsumer;
import app.messaging.ObservableBinder;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.rx.TextWatcherObservable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import toolkit.KeyboardUtil;
import androidx.core.math.MathUtils;
import kotlin.text.StringsKt;
import app.community.JoinGroupPrompt;
import com.flipboard.bottomsheet.BaseViewTransformer;

public final class CommentsActivity extends BaseActivity {
    /**
     * When true, the comment input is disabled for the current user.
     */
    private final boolean inputDisabled = FlipboardManager.getInstance2().getCurrentUser().isReadOnly();

    /**
     * Contains the actual item (which may be a post) we're commenting on.
     */
    FeedItem primaryItem;

    /**
     * Contains an item which may be a social item, post, or the actual item.
     */
    FeedItem feedItem;
    /**
     * On phones this is inflated on its own and handed to the bottom sheet; on tablets it is the
     * view already in the inflated layout.
     */
    CommentsView commentsView;

    /**
     * Resolved from the "sid" extra in onCreate; when the user has no such section, a placeholder
     * Section is created and registered as pending.
     */
    Section section;
    View replyContainer;
    FLMentionEditText commentEditText;
    FloatingActionButton sendButton;

    int layoutPadding;

    /**
     * Service whose account is needed to post, chosen in onCreate and replaced by the service
     * returned from a successful login prompt.
     */
    ConfigService configService;
    /**
     * Holds whether the reply targets the thread or one comment; the same instance is shared with
     * the edit text and CommentsView.
     */
    private ReplyHandler replyState;

    @Override
    public String getScreenName() {
        return "social_card";
    }

    /**
     * On phones the exit animation is turned off; overridePendingTransition must follow finish()
     * directly to apply to this transition.
     */
    @Override
    public void finish() {
        super.finish();
        if (FlipboardManager.getInstance2().isNotTablet()) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // ADJUST_RESIZE shrinks the window when the keyboard opens, which keeps the reply
            // composer above it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        setBottomSheetEnabled(false);
        setContentView(LayoutIds.activity_comments);

        // Handle wrapper view changes based on phone vs tablet.
        ViewStub stub = this.findViewById(ViewIds.comments_wrapper_stub);
        // The layout must be set before inflate(); phones get the bottom-sheet wrapper, other
        // devices the plain comments view.
        stub.setLayoutResource(FlipboardManager.getInstance2().isNotTablet() ? LayoutIds.comments_bottom_sheet : LayoutIds.comments_view);
        stub.inflate();

        if (FlipboardManager.getInstance2().isTabletMode()) {
            // Keeps a tap outside the dialog-style window on tablets from closing the activity.
            this.setFinishOnTouchOutside(false);
        }

        replyContainer = findViewById(ViewIds.reply_container);

        commentEditText = this.findViewById(ViewIds.comment_input);
        commentEditText.setEnabled(!inputDisabled);
        sendButton = this.findViewById(ViewIds.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false keeps the server's toxicity check on; only the warning's "post anyway"
                // paths pass true.
                submitComment(false);
            }
        });

        layoutPadding = this.getResources().getDimensionPixelSize(DimenRes.comments_layout_padding);

        updateTouchInterception(false, false);

        final Intent data = getIntent();
        String sectionId = data.getStringExtra("sid");
        if (sectionId != null) {
            this.section = FlipboardManager.getInstance2().getCurrentUser().findSection(sectionId);
            // findSection returned nothing, so a placeholder of the "flipboard" service stands in
            // for it.
            if (this.section == null) {
                this.section = new Section(sectionId, null, null, "flipboard", null, false);
                FlipboardManager.getInstance2().getCurrentUser().addPendingSection(this.section);
            }
        }

        String fromUser = data.getStringExtra("from_user");
        if (!TextUtils.isEmpty(fromUser)) {
            // The hint names the user being replied to by filling the placeholder in
            // comment_reply_hint with fromUser.
            commentEditText.setHint(String.format(getString(StringIds.comment_reply_hint), fromUser));
        }

        commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Done action submits; returning false for other actions leaves them
                // to the default handling.
                boolean handled = actionId == EditorInfo.IME_ACTION_DONE;
                if (handled) {
                    submitComment(false);
                }
                return handled;
            }
        });

        final String itemIdString = data.getStringExtra("item_id_string");
        if (itemIdString != null && this.section != null) {
            this.feedItem = this.section.findItemByIdOrDefault(itemIdString);
            // The looked-up item may be an activity wrapper, so it is unwrapped to the item it
            // carries.
            this.feedItem = FeedItemHelper.unwrapActivityItem(feedItem);
        }
        final FeedItem item = this.feedItem;
        // finish() doesn't stop onCreate, so the return is needed; later steps dereference both
        // the item and the section.
        if (item == null || this.section == null) {
            this.finish();
            return;
        }
        this.primaryItem = item.getPrimaryItem();

        // Social or Google Reader items post through the primary item's own service; everything
        // else posts through "flipboard".
        if (item.hasSocialContext() || item.isGoogleReaderItem()) {
            this.configService = FlipboardManager.getInstance2().getConfigService(primaryItem.getService());
        } else {
            this.configService = FlipboardManager.getInstance2().getConfigService("flipboard");
        }

        // The composer is hidden when the item takes no replies or the user is read-only.
        // resetInput runs only in the visible case and needs configService, which is why it comes
        // after that choice.
        if (!primaryItem.getCanReply() || inputDisabled) {
            replyContainer.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {
            replyContainer.setVisibility(View.VISIBLE);
            resetInput();
        }

        final boolean showPreview = data.getBooleanExtra("show_preview", false);
        // On phones the comments view is shown inside a bottom sheet.
        final BottomSheetLayout sheet = FlipboardManager.getInstance2().isNotTablet() ? (BottomSheetLayout) findViewById(ViewIds.bottom_sheet) : null;
        // On phones the view is inflated with the sheet as parent for layout params but not
        // attached; showWithSheetView attaches it later.
        commentsView = (CommentsView) (FlipboardManager.getInstance2().isNotTablet() ? getLayoutInflater().inflate(LayoutIds.comments_view, sheet, false) :
                this.findViewById(ViewIds.comments_view));
        // The ReplyHandler has to exist before bind and setup, which both receive this same
        // instance.
        this.replyState = new ReplyHandler(commentEditText);
        commentEditText.bind(this, primaryItem.getService(), replyState);
        commentsView.setup(section, item, fromUser, this.replyState, showPreview);
        commentsView.setPreviewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentNavigator.openFeedItem(CommentsActivity.this, feedItem, "social_card");
            }
        });

        if (sheet != null) {
            // The sheet peeks at two thirds of the display height, e.g. 1200 px on an 1800 px
            // display.
            sheet.setPeekSheetTranslation(KeyboardUtil.getDisplayHeight() * 2 / 3);
            sheet.setShouldDimContentView(true);

            // The send button starts transparent; the transformer fades it in as the sheet opens.
            sendButton.setAlpha(0f);
            // Show the comments in the sheet once layout has run.
            sheet.post(new Runnable() {
                @Override
                public void run() {
                    sheet.showWithSheetView(commentsView, new BaseViewTransformer() {
                        @Override
                        public void transformView(float distanceToTop, float peekTranslation, float animationTargetY, BottomSheetLayout sheet, View view) {
                            // Nothing to move while the reply composer is hidden.
                            if (replyContainer.getVisibility() == View.GONE) {
                                return;
                            }

                            // The ratio is clamped to 0..1. With distanceToTop 300 and
                            // animationTargetY 600 it is 0.5, so a 120 px container moves down 60
                            // px and the send button is half opaque. At 1 the composer sits fully
                            // in place.
                            float reverseCell = MathUtils.clamp(distanceToTop / animationTargetY, 0f, 1f);
                            replyContainer.setTranslationY(replyContainer.getHeight() - (replyContainer.getHeight() * reverseCell));

                            sendButton.setAlpha(reverseCell);
                        }
                    });
                }
            });
            // Close once the sheet is hidden.
            sheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public void onSheetStateChanged(BottomSheetLayout.State sheetState) {
                    if (sheetState == BottomSheetLayout.State.HIDDEN) {
                        CommentsActivity.this.finish();
                        // The listener removes itself so a later HIDDEN state can't call finish()
                        // a second time.
                        sheet.removeOnSheetStateChangeListener(this);
                    }
                }
            });
        }

        final String navFrom = getIntent().getStringExtra("flipboard_nav_from");
        // Logs the card view, tagged with the nav_from extra that createIntent puts in the intent.
        UsageEvent event = UsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, section, primaryItem, null);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.submit(true);

        commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus acts as a gate. A private profile gets the make-public prompt, and a
                // community section the user hasn't joined gets the join prompt. In both cases
                // focus is dropped and the keyboard hidden so typing can't start.
                if (hasFocus) {
                    UserSession user = FlipboardManager.getInstance2().getCurrentUser();

                    Account account = user.findAccount("flipboard");
                    if (account != null) {
                        account.getUser();
                    }

                    if (user.privateProfile) {
                        UpdateAndRatePrompts.INSTANCE.showMakeProfilePublicDialog(CommentsActivity.this, "comment");
                        commentEditText.clearFocus();
                        KeyboardUtil.hideKeyboard(CommentsActivity.this);
                    } else if (section.isCommunity() && !section.getMeta().isMember) {
                        JoinGroupPrompt.INSTANCE.showDialog(CommentsActivity.this, section, "social_card");
                        commentEditText.clearFocus();
                        KeyboardUtil.hideKeyboard(CommentsActivity.this);
                    }
                }
            }
        });

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();
        // Show the send button only while there is text to send.
        TextWatcherObservable.textChanges(commentEditText).map(new Function<CharSequence, Boolean>() {
            @Override
            public Boolean apply(CharSequence charSequence) {
                return TextUtils.isEmpty(charSequence);
            }
        }).distinctUntilChanged().compose(ObservableBinder.bind(this)).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isEmpty) {
                // Shrinks the button over 100 ms, then hides it and restores its scale to 1 for
                // later use.
                if (isEmpty) {
                    // Hide the "send" button while the input is empty.
                    androidx.core.view.ViewCompat.animate(sendButton).scaleX(0f).scaleY(0f).setDuration(100).setInterpolator(interpolator).setListener(new androidx.core.view.ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(View view) {
                            sendButton.setVisibility(View.INVISIBLE);
                            sendButton.setScaleX(1);
                            sendButton.setScaleY(1);
                        }
                    }).start();
                } else {
                    // Any running shrink is cancelled first, and setListener(null) below clears
                    // the hide listener so the end of the grow animation doesn't make the button
                    // invisible.
                    androidx.core.view.ViewCompat.animate(sendButton).cancel();
                    sendButton.setScaleX(0);
                    sendButton.setScaleY(0);
                    sendButton.setVisibility(View.VISIBLE);
                    androidx.core.view.ViewCompat.animate(sendButton).scaleX(1f).scaleY(1f).setDuration(100).setInterpolator(interpolator).setListener(null).start();

                }
            }
        });

        // The keyboard is only requested for users who can type.
        if (data.getBooleanExtra("show_keyboard", false) && !inputDisabled) {
            commentEditText.requestFocus();
            // If possible, launch the keyboard while the composition transitions in.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    protected void applyOrientation() {
        // Phones keep the base activity's orientation handling.
        if (FlipboardManager.getInstance2().isNotTablet()) {
            super.applyOrientation();
        } else {
            // On tablets, follow the user's orientation preference.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Hides the keyboard, resets the mention state and empties the text. When the service enables
     * default share text, it prefills that text with the cursor at its end. Runs in onCreate and
     * again after every submit.
     */
    private void resetInput() {
        KeyboardUtil.hideKeyboard(this);
        commentEditText.reset();
        Editable text = commentEditText.getText();
        if (text != null) {
            // Clear out mentions.
            text.clear();
        }

        // Optionally prefill the comment box with the item's default share text.
        if (configService.defaultShareTextEnabled) {
            String comment = ShareTextHelper.getDefaultShareText(primaryItem);
            commentEditText.setText(comment);
            commentEditText.setSelection(comment.length());
        }
    }

    /**
     * Stores the item in FeedItemCache and sets the extras onCreate reads. "show_preview" and
     * "from_user" aren't set here, so onCreate sees false and no reply-to user.
     */
    public static Intent createIntent(Context context, Section section, FeedItem item, String navFrom, boolean showKeyboard) {
        FeedItemCache.store(section, item);
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.getRemoteId());
        intent.putExtra("item_id_string", item.getIdString());
        intent.putExtra("flipboard_nav_from", navFrom);
        intent.putExtra("show_keyboard", showKeyboard);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In case we were paused while in the middle of writing a comment.
        CommentsView.CommentCache commentCache = CommentsView.getCommentCache();
        // The draft is restored only when it belongs to this same item, so a draft for another
        // item never shows up here.
        if (commentCache != null && commentCache.getItem().equals(feedItem)) {
            commentEditText.setText(commentCache.getText());
            replyState.setReplyToThread(commentCache.getReplyItem());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The draft goes to the static CommentsView cache rather than the Bundle; a blank draft
        // clears the cache so an older draft can't come back.
        String comment = commentEditText.getStrippedText();
        CommentsView.CommentCache currentCache = CommentsView.getCommentCache();
        if (!StringsKt.isBlank(comment)) {
            CommentsView.setCommentCache(new CommentsView.CommentCache(feedItem, comment, this.replyState.getReplyItem()));
        } else {
            CommentsView.setCommentCache(null);
        }
    }

    /**
     * bypassToxicityCheck is sent to the server with the reply; true only when the user chose to
     * post after a toxicity warning.
     */
    public void submitComment(final boolean bypassToxicityCheck) {
        Account primaryAccount = FlipboardManager.getInstance2().getCurrentUser().findAccount(configService.id);
        // With no account, the user is sent through login and the method returns. After the
        // AccountLoginActivity flow a successful login resubmits automatically. The promptLogin
        // path only updates configService, so the user has to send again.
        if (primaryAccount == null) {
            // Without an account, send the user through the matching login flow.
            if ("flipboard".equals(configService.id) && SignInManager.hasPendingAccountDetails()) {
                AccountLoginActivity.startForResult(this, "social_card_view", new ArgumentPage(null), false, false, false, false, true, false, 2421, new Function1<LoginResult, Unit>() {
                    @Override
                    public Unit invoke(LoginResult loginResult) {
                        if (loginResult.isSuccess()) {
                            submitComment(false);
                        }
                        return Unit.INSTANCE;
                    }
                });

            } else {
                SocialActions.promptLogin(this, configService, new SocialActions.LoginObserver() {
                    @Override
                    public void onLoginResult(boolean isLoggedIn, ConfigService primaryService) {
                        if (isLoggedIn) {
                            configService = primaryService;
                        }
                    }

                });
            }
            return;
        }

        final List mentions = commentEditText.getMentions();
        final String text = commentEditText.getStrippedText();

        // Replies go to the item chosen in ReplyHandler, falling back to the primary item.
        ItemFromServer replyItem = this.replyState.getReplyItem();
        if (replyItem == null) {
            replyItem = this.primaryItem;
        }
        String replyCommentId = null;
        Commentary replyComment = replyState.getReplyComment();
        // Comment replies attach to the top-level comment. Replying to comment C whose parent is P
        // sends P's id, and replying to a top-level comment T, which has no parent, sends T's id.
        if (replyState.getReplyMode() == ReplyTarget.REPLY_TO_COMMENT && replyComment != null) {
            replyCommentId = replyComment.getParentId();
            if (replyCommentId == null) {
                replyCommentId = replyComment.getId();
            }
        }

        final Account account = primaryAccount;

        // The network call runs on the io scheduler, and results come back on the main thread
        // because they touch views.
        FlipboardManager.getInstance2().getFlapClient().getApi().postReply(replyItem.getSocialActivityId(), String.valueOf(text), mentions, replyCommentId, bypassToxicityCheck)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpConsumer<FlapObjectResult<Map<String, Object>>>() {
                    @Override
                    public void onNext(FlapObjectResult<Map<String, Object>> result) {
                        // tap_count records the number of mentions, e.g. 2 for a reply that
                        // mentions two users.
                        if (result.success) {
                            UsageEvent event = UsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, section, primaryItem,
                                    primaryItem.getService());
                            // Section-type items also record the section's remote id as the
                            // method.
                            if (feedItem.isSection() && feedItem.getSection() != null) {
                                event.set(UsageEvent.CommonEventData.method, feedItem.getSection().remoteid);
                            }
                            event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
                            event.submit(true);

                            AdMetricValues adMetric = feedItem.getAdMetricValues();
                            if (adMetric != null) {
                                AdManager.logAdMetricSimple(adMetric.getComment(), feedItem.getFlintAd(), true, false);
                            }

                            // Lets CommentsView react to the posted comment, passing the reply-to
                            // user from the intent.
                            commentsView.setCommentPosted(true, getIntent().getStringExtra("from_user"));

                        } else if (result.result != null) {
                            // A failed result whose "action" is "relogin" opens the service login
                            // screen for the current config service.
                            final Object action = result.result.get("action");
                            if ("relogin".equals(action)) {
                                Intent intent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                                intent.putExtra("service", configService.getService());
                                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                                startActivity(intent);
                            }
                        } else if (result.errorcode == 1108) {
                            // The comment was flagged; warn the user before posting.
                            commentEditText.setText(text);
                            // With the user-comms API disabled, the warning is built locally;
                            // otherwise UserCommsManager shows it and reports the choice to
                            // handleToxicResponse.
                            if (ConfigProvider.getConfigSetting().getDisableUserCommsApi()) {
                                // This exit event is submitted on dismiss, and gets the accept
                                // target id only when the user chooses to edit.
                                final UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm);
                                event.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog);
                                event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);
                                commentEditText.setText(text);
                                final androidx.appcompat.app.AlertDialog warningDialog = new MaterialAlertDialogBuilder(CommentsActivity.this)
                                        .setTitle(StringIds.toxic_comment_warning_title)
                                        .setMessage(Html.fromHtml(CommentsActivity.this.getString(StringIds.toxic_comment_warning_message, ConfigProvider.getConfigSetting().getCommunityGuidelinesURLString())))
                                        .setNegativeButton(StringIds.toxic_comment_post_anyway, (dialog, which) -> retrySubmit(dialog, which))
                                        .setPositiveButton(StringIds.edit, (dialog, which) -> refocusInput(event, text, dialog, which))
                                        .setOnDismissListener(dialog -> submitEvent(event, dialog))
                                        .create();
                                warningDialog.show();
                                // The message view exists only after show(); LinkMovementMethod
                                // makes the guidelines link in the HTML message clickable.
                                final View messageView = warningDialog.findViewById(android.R.id.message);
                                if (messageView instanceof TextView) {
                                    ((TextView) messageView).setMovementMethod(LinkMovementMethod.getInstance());
                                }
                                // Logs that the warning dialog was shown.
                                final UsageEvent shownEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm);
                                shownEvent.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog);
                                shownEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);
                                shownEvent.submit();
                            } else {
                                UserCommsManager.INSTANCE.showToxicWarningDialog(CommentsActivity.this, (comment, method) -> handleToxicResponse(text, comment, method));
                            }
                        } else if (result.errorcode == 1109) {
                            // In this error branch the user is shown the confirm-email dialog with
                            // the account's email address, and focus and keyboard are dropped.
                            UserService user = account.getUser();
                            UpdateAndRatePrompts.INSTANCE.showConfirmEmailDialog(CommentsActivity.this, section.getRemoteId(),
                                    section.getTitle(), user.getEmail(), "comment", "social_card");
                            commentEditText.clearFocus();
                            KeyboardUtil.hideKeyboard(CommentsActivity.this);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The title is the same either way; only the message changes with
                        // connectivity.
                        String errorTitle;
                        String errorMessage;
                        if (FlipboardManager.getInstance2().getNetworkManager().isOnline()) {
                            errorMessage = getString(StringIds.comment_failed_message);
                            errorTitle = getString(StringIds.comment_failed_title);
                        } else {
                            errorMessage = getString(StringIds.comment_failed_offline_message);
                            errorTitle = getString(StringIds.comment_failed_title);
                        }
                        DialogHelper.showError(CommentsActivity.this, errorTitle, errorMessage, false);
                    }

                    // "Post anyway" resends whatever is now in the input, which holds the restored
                    // text, with the toxicity check bypassed.
                    private void retrySubmit(DialogInterface dialog, int which) {
                        submitComment(true);
                    }

                    // "Edit" marks the exit event as accepted, puts the cursor at the end of the
                    // restored text and opens the keyboard.
                    private void refocusInput(final UsageEvent event, final String text, DialogInterface dialog, int which) {
                        event.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept);
                        commentEditText.setSelection(text.length());
                        KeyboardUtil.showKeyboard(CommentsActivity.this, commentEditText, 0);
                    }

                    // Every dismissal of the warning submits the exit event once, whichever button
                    // closed it.
                    private static void submitEvent(UsageEvent event, DialogInterface dialog) {
                        event.submit();
                    }

                    // -1 returns the user to editing and -2 resends with the toxicity check
                    // bypassed; null or any other value does nothing.
                    private Unit handleToxicResponse(String text, String comment, Integer command) {
                        if (command != null) {
                            if (command == -1) {
                                commentEditText.setSelection(text.length());
                                KeyboardUtil.showKeyboard(CommentsActivity.this, commentEditText, 0);
                            } else if (command == -2) {
                                submitComment(true);
                            }
                        }
                        return Unit.INSTANCE;
                    }
                });
        // Runs right after subscribing, before any response, so the input is cleared and the
        // keyboard hidden while the post is in flight.
        resetInput();
    }
}
