/*
 * Lets the user write a caption, optionally attach a picked image, and post both to one magazine
 * whose remote id arrives in the launching intent as remoteId. onCreate binds views and listeners
 * and resolves the magazine. For a community section it fetches the user's magazines and matches
 * the id; otherwise it looks the magazine up in local data. checkMagazine closes the screen when
 * none is found. Focus changes swap the two panels, and text changes toggle send and grow the
 * editor. enterEditMode and resetLayout switch between the large caption layout and the compact
 * post layout used with an image preview.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import flipboard.gui.FLEditText;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TriangleView;
import flipboard.gui.section.AvatarDrawables;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;
import picker.ImagePicker;
import app.startup.CrashReporter;
import resources.R;
import app.messaging.NoOpConsumer;
import dk.ColorUtils;
import dk.ColorUtils;

import java.util.List;

public class FlipComposeActivity extends FlipboardActivity {
    /**
     * Pixel height of one editor line, read from editText in onCreate; it is static, so it is
     * shared by every instance and holds the value from the most recently created one.
     */
    private static int lineHeight;
    private FLTextView sendButton;
    private FLTextView nameView;
    private FLEditText editText;
    private LinearLayout editorLayout;
    private View editorHeightView;
    private FLMediaView previewView;
    private Magazine magazine;
    RelativeLayout primaryPanel;
    LinearLayout secondaryPanel;
    View contentView;
    /**
     * Editor Y saved by enterEditMode just before it moves the editor to 0, and put back by
     * resetLayout.
     */
    private float savedTranslationY;
    /**
     * Profile image URL of the flipboard account, filled in onCreate; it stays null when the user
     * has no such account.
     */
    private String[] avatarUrls = new String[1];
    /**
     * Holds the URL of the last loaded image. onImageLoaded sets it, resetLayout clears it with the
     * preview, and sendToMagazine passes it on unchanged.
     */
    String[] pendingImageUrls = {""};

    /**
     * Delivers the picked image to onImagePicked; launched from the delayed runnable in
     * dismissEditor.
     */
    private final ActivityResultLauncher<ImagePicker.Result> imagePickerLauncher =
            registerForActivityResult(new ImagePicker(), this::onImagePicked);

    /**
     * Opens FlipComposeUrlPickerActivity with the magazine's remote id; onUrlPicked reacts to what
     * it returns.
     */
    private final ActivityResultLauncher<Intent> urlPickerLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onUrlPicked);

    /**
     * Called once the magazine lookup is over, either right after the local lookup or from
     * doFinally of the community fetch; with no magazine it shows an error, reports the state and
     * finishes the activity.
     */
    private void checkMagazine() {
        if (this.magazine == null) {
            getToastHelper().showError(getResources().getString(R.string.error_get_flip_communities));
            CrashReporter.reportThrowable(new IllegalStateException("Magazine null in flip compose"), null);
            finish();
        }
    }

    /**
     * A scrim of color over the lower part of a view: transparent at the top, reaching maxAlpha
     * (0-255) at the bottom, eased over the given number of steps.
     */
    private static android.graphics.drawable.Drawable createGradient(int color, int steps, int maxAlpha) {
        int[] colors = new int[steps + 1];
        for (int i = 0; i <= steps; i++) {
            float fraction = (float) i / steps;
            // Alpha grows with the square of the position: with 8 steps and maxAlpha 48, step 4
            // gives 48 × 0.25 = 12 and step 8 gives the full 48.
            colors[i] = androidx.core.graphics.ColorUtils.setAlphaComponent(color, (int) (maxAlpha * fraction * fraction));
        }
        return new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    private void disableSend() {
        // Greys the text and drops the background as well as disabling, so the look matches the
        // state; enableSend reverses all three.
        sendButton.setTextColor(ColorUtils.getThemeColor(this, R.attr.textTertiary));
        sendButton.setBackground(null);
        sendButton.setEnabled(false);
    }

    private void enableSend() {
        sendButton.setEnabled(true);
        sendButton.setBackgroundResource(R.drawable.content_drawer_back_bg);
        sendButton.setTextColor(ContextCompat.getColor(FlipComposeActivity.this, R.color.white_primary));
    }

    private void sendToMagazine(Magazine magazine, String caption) {
        // The image URL is empty unless an image finished loading, and the caption may be empty
        // too, because edit mode enables the button regardless of text.
        SocialActions.sendToMagazine(this, magazine, this.pendingImageUrls[0], caption);
    }

    private void handlePickedImage(ImagePicker.Result result) {
        // The dialog is dismissed by onImageLoaded or onImageError, whichever the load ends with.
        createProgressDialogBuilder().show();
        // Results are moved to the main thread because both callbacks touch views; the
        // NoOpConsumer only starts the stream, and the work happens in doOnNext and doOnError.
        FlipboardManager.getInstance2().getFlapClient()
                .loadImage(this, result.getUri(), 1024)
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(pair -> onImageLoaded(pair)).doOnError(error -> onImageError(error))
                .subscribe(new NoOpConsumer<>());
        // Edit mode is entered at once, before the load finishes, so the preview area shows while
        // the bitmap is still on its way.
        enterEditMode();
    }

    /**
     * Undoes enterEditMode. It drops the picked image with its preview, and restores the Y saved
     * there, the 25sp text size, the theme colours and the resize keyboard mode.
     */
    private void resetLayout() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.previewView.setVisibility(View.GONE);
        this.previewView.setDrawable(null);
        this.pendingImageUrls[0] = "";
        this.editorLayout.setY(this.savedTranslationY);
        this.editText.setHint(R.string.flip_to_magazine);
        this.editText.setTextSize(25);
        this.editText.setHintTextColor(ColorUtils.getThemeColor(this, R.attr.textTertiary));
        this.editText.setTextColor(ColorUtils.getThemeColor(this, R.attr.textPrimary));
        this.nameView.setTextColor(ColorUtils.getThemeColor(this, R.attr.textPrimary));
        this.editorHeightView.setVisibility(View.VISIBLE);
        // With focus in the editor the primary panel is left alone, and animatePanels decides
        // which panel shows.
        if (!this.editText.hasFocus()) {
            this.primaryPanel.setVisibility(View.VISIBLE);
        }

        this.secondaryPanel.setVisibility(View.GONE);

        // Send stays enabled when text remains, matching what onTextChanged would choose.
        if (editText.getText().length() == 0) {
            disableSend();
        }

    }

    private void onImageLoaded(kotlin.Pair pair) {
        // The pair carries the image URL first and the bitmap second; the URL is what
        // sendToMagazine later posts.
        String url = (String) pair.getFirst();
        Bitmap bitmap = (Bitmap) pair.getSecond();
        this.pendingImageUrls[0] = url;
        this.previewView.setVisibility(View.VISIBLE);
        this.previewView.setBitmap(bitmap);
        this.dismissProgressDialog();
    }

    private void onImageError(Throwable th) {
        // Only logs and closes the dialog; the screen stays in edit mode with no bitmap in the
        // preview.
        FlipboardActivity.log.error(th);
        this.dismissProgressDialog();
    }

    private void onImagePicked(ImagePicker.Result result) {
        if (result != null) {
            this.handlePickedImage(result);
        }
    }

    private void onUrlPicked(ActivityResult result) {
        // Any other result code, such as the user backing out of the picker, leaves this screen
        // open.
        if (result.getResultCode() == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void positionEditor() {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        // Places the editor a tenth of the screen height down: on a 1920-pixel-tall display it
        // sits at Y 192.
        float percent = (float) (height * .1);
        LinearLayout editTextLayout = this.findViewById(R.id.flip_compose_edit_text_layout);
        editTextLayout.setY(percent);
    }

    private void enterEditMode() {
        // Pan mode moves the window instead of resizing it while the keyboard is up in the compact
        // layout; resetLayout puts resize mode back.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Saved before moving to 0 so resetLayout can restore it; a second call in a row would
        // save 0.
        this.savedTranslationY = this.editorLayout.getY();
        this.previewView.setVisibility(View.VISIBLE);
        this.editorLayout.setY(0);
        this.editText.setHint(R.string.flip_to_magazine_post);
        this.editText.setTextSize(15);
        this.editText.setHintTextColor(ContextCompat.getColor(this, R.color.sidebar_title));
        this.editText.setTextColor(ContextCompat.getColor(FlipComposeActivity.this, R.color.grey_primary));
        this.nameView.setTextColor(ContextCompat.getColor(FlipComposeActivity.this, R.color.grey));
        this.editorHeightView.setVisibility(View.GONE);
        this.primaryPanel.setVisibility(View.GONE);
        this.secondaryPanel.setVisibility(View.GONE);

        // Enabled even with an empty caption, so a post can go out with no text.
        this.enableSend();

    }

    public void animatePanels(boolean showSecondary) {
        // While the preview is visible, the panels stay as enterEditMode left them, both hidden.
        if (this.previewView.getVisibility() == View.VISIBLE) {
            return;
        }

        ViewGroup viewGroup = showSecondary ? this.secondaryPanel : this.primaryPanel;

        if (showSecondary) {
            this.primaryPanel.setVisibility(View.GONE);
            this.secondaryPanel.setVisibility(View.VISIBLE);
            // The panel being shown starts fully transparent so the animation below fades it in.
            this.secondaryPanel.setAlpha(0.0f);
        } else {
            this.primaryPanel.setVisibility(View.VISIBLE);
            this.secondaryPanel.setVisibility(View.GONE);
            this.primaryPanel.setAlpha(0.0f);

        }
        // Fades to opaque over 100 ms after a 300 ms delay, drawn on a hardware layer.
        ViewCompat.animate(viewGroup)
                .alpha(1.0f).setDuration(100L)
                .setStartDelay(300L).withEndAction(new Runnable() {
            @Override
            public final void run() {
                float height = contentView.getHeight();
                float density = getResources().getDisplayMetrics().density;

                float heightDp = height / density;
                // On tall screens the end action brings the primary panel back. For example, 1920
                // px at density 3 is 640 dp, which is at least 600, so primary shows and secondary
                // hides even after the editor gained focus.
                if (heightDp >= 600.0f) {
                    primaryPanel.setVisibility(View.VISIBLE);
                    secondaryPanel.setVisibility(View.GONE);
                }
            }
        })
                .setInterpolator(new DecelerateInterpolator()).withLayer()
                .start();
    }

    public void onTextChanged() {
        if (this.editText.getText().length() > 0) {
            this.enableSend();
        } else {
            this.disableSend();
        }
        int newHeight = this.editText.getLineCount() * lineHeight;

        int lines = editText.getLineCount();
        // The height helper follows the line count only from 2 to 4 lines. With a 40-pixel line
        // height, 3 lines make it 120 px, while 1 line or 5 and more keep the last height.
        if (lines > 1 && lines < 5) {
            this.editorHeightView.getLayoutParams().height = newHeight;
            this.editorHeightView.requestLayout();
        }

    }

    @Override
    public String getScreenName() {
        return "flip_compose";
    }

    /**
     * Sends nothing while a community magazine is still being fetched; once it is, checkMagazine
     * keeps the screen open only with a magazine set. number_items is the current user's magazine
     * count, not the item count.
     */
    void submitFlip() {
        if (magazine == null) {
            return;
        }
        String caption = editText.getText().toString();
        sendToMagazine(this.magazine, caption);
        // Sent after the post call; type is public_mag when isMagazineVisible is true and
        // private_mag otherwise.
        UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag)
                .set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance2().getCurrentUser().getMagazines().size())
                .set(UsageEvent.CommonEventData.nav_from, "flip_compose")
                .submit(true);
    }

    public void openUrlPicker() {
        // A community magazine is still being fetched: there is nothing to pick for yet.
        if (magazine == null) {
            return;
        }
        Intent intent = new Intent(this, FlipComposeUrlPickerActivity.class);
        // The picker looks the magazine up again from this id, in the user's local magazines.
        intent.putExtra("remoteId", magazine.remoteid);
        this.urlPickerLauncher.launch(intent);
    }

    public void dismissEditor() {
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // enterEditMode saves the editor's current Y, which the resetLayout call at the end of
        // this method restores; the runnable below opens the picker 100 ms later, after the
        // keyboard is hidden.
        enterEditMode();
        editText.clearFocus();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ImagePicker.Result result = ImagePicker.createRequest(FlipComposeActivity.this);
                // createRequest can return null, in which case no picker opens and the layout
                // stays as resetLayout left it.
                if (result != null) {
                    primaryPanel.setVisibility(View.VISIBLE);
                    imagePickerLauncher.launch(result);
                }
            }
        }, 100);
        // Runs right away, before the delayed runnable, clearing any picked image and preview and
        // returning the editor to its large layout.
        this.resetLayout();
    }

    @Override
    public void onBackPressed() {
        // Y at 0 or a hidden primary panel means the compact edit layout is showing, so it is
        // reset before the inherited back handling runs.
        if (((editorLayout.getY() == 0.0f) || (primaryPanel.getVisibility() == View.GONE))) {
            this.resetLayout();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_flip_compose);
        this.sendButton = findViewById(R.id.flip_compose_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFlip();
            }
        });
        ImageView avatarView = findViewById(R.id.avatar);
        nameView = findViewById(R.id.flip_compose_username);
        this.editText = findViewById(R.id.flip_compose_edit_text);
        this.editorLayout = findViewById(R.id.flip_compose_edit_text_layout);
        this.editorHeightView = findViewById(R.id.flip_compose_edit_text_height_helper);
        this.previewView = findViewById(R.id.flip_compose_preview);
        this.primaryPanel = findViewById(R.id.primaryPanel);
        FLMediaView social_icon = findViewById(R.id.social_icon_photo);
        FLMediaView sourceUrlIcon = findViewById(R.id.social_flipUrl_toggle);
        this.secondaryPanel = findViewById(R.id.secondaryPanel);

        FLMediaView social_twitter = findViewById(R.id.social_twitter);
        FLMediaView social_facebook = findViewById(R.id.social_facebook);

        TriangleView triangleView = findViewById(R.id.suggestion_triangle);
        this.contentView = findViewById(R.id.frame_root);

        findViewById(R.id.flip_compose_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissEditor();
            }
        });

        findViewById(R.id.social_icon_back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissEditor();
            }
        });

        findViewById(R.id.social_icon_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrlPicker();
            }
        });

        findViewById(R.id.social_link_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrlPicker();
            }
        });

        // Each text change re-checks the send button and editor height; each focus change swaps
        // panels, with focus gained showing the secondary panel.
        com.jakewharton.rxbinding3.widget.RxTextView.afterTextChangeEvents(editText).subscribe(new io.reactivex.functions.Consumer<com.jakewharton.rxbinding3.widget.TextViewAfterTextChangeEvent>() {
            @Override
            public void accept(com.jakewharton.rxbinding3.widget.TextViewAfterTextChangeEvent event) {
                onTextChanged();
            }
        });

        com.jakewharton.rxbinding3.view.RxView.focusChanges(editText).subscribe(new io.reactivex.functions.Consumer<Boolean>() {
            @Override
            public void accept(Boolean hasFocus) {
                animatePanels(hasFocus);
            }
        });

        UserSession currentUser = FlipboardManager.getInstance2().getCurrentUser();
        Account account = currentUser.findAccount("flipboard");
        if (account != null) {
            avatarUrls[0] = account.getProfileImageUrl();
        }
        if (avatarView != null) {
            // avatarUrls[0] is null here when no account was found; the request still names the
            // default avatar as placeholder.
            ImageLoader.createRequestFactory(this).circleCrop().fromUrl(avatarUrls[0]).placeholderResId(R.drawable
                            .avatar_default)
                    .into(avatarView);
        }
        if (account != null && account.getName() != null) {
            nameView.setText(account.getName());
        }

        // Read once here for the height calculation in onTextChanged.
        lineHeight = editText.getLineHeight();
        this.positionEditor();

        // Dark scrim over the lower preview: black rising to alpha 48 of 255 over 8 steps.
        this.previewView.setForeground(createGradient(ContextCompat.getColor(this, R.color
                .black), 8, 48));
        this.previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        int black = ColorUtils.getThemeColor(this, R.attr.iconColor);

        sourceUrlIcon.setBackground(ColorUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable
                .link_border, null), black));
        social_icon.setBackground(ColorUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable
                .photo_border, null), black));
        social_facebook.setBackground(ColorUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable
                .link_border, null), black));
        social_twitter.setBackground(ColorUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.photo_border, null), black));

        triangleView.setPaintColor(ContextCompat.getColor(this, R.color.dialog_body));

        String magazineRemoteId = getIntent().getStringExtra("remoteId");
        Section findSection = currentUser.findSection(magazineRemoteId);
        // Community sections are resolved over the network. Until the fetch ends, magazine is
        // null, so submitFlip and openUrlPicker do nothing.
        if (findSection != null && findSection.isCommunity()) {
            FlipboardManager.getInstance2().getFlapClient().getApi().getMagazines(currentUser.uid)
                    .map(result -> result.magazines != null ? result.magazines : java.util.Collections.<Magazine>emptyList())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(new io.reactivex.rxjava3.functions.Action() {
                        @Override
                        public final void run() {
                            checkMagazine();
                        }
                    }).subscribe(new NoOpConsumer<List<Magazine>>() {

                        @Override
                        public void onNext(List<Magazine> list) {
                            String remoteIdToSearchFor = magazineRemoteId;
                            // Both ids get a leading auth/ when it is absent, so abc and auth/abc
                            // compare equal; the first match wins and ends the search.
                            if (!remoteIdToSearchFor.startsWith("auth/")) {
                                remoteIdToSearchFor = "auth/" + remoteIdToSearchFor;
                            }
                            for (Magazine candidate : list) {
                                String candidateId = candidate.remoteid;
                                if (!candidateId.startsWith("auth/")) {
                                    candidateId = "auth/" + candidateId;
                                }
                                if (candidateId.equals(remoteIdToSearchFor)) {
                                    magazine = candidate;
                                    return;
                                }
                            }
                        }
                    });
        } else {
            // Other sections are looked up in the user's local magazines and checked at once.
            this.magazine = currentUser.findMagazineByRemoteId(magazineRemoteId);
            checkMagazine();
        }
    }
}
