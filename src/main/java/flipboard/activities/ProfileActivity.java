/*
 * Shows a ContentGuideFragment under a white toolbar with a divider, and reports the screen as
 * "profile". The launching intent's extras go unchanged to the fragment as its arguments. The
 * fragment is added to the first fragment container under the tag "PROFILE".
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import flipboard.gui.actionbar.FLToolbar;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class ProfileActivity extends BaseActivity {
    @Override public String getScreenName() {
        return "profile";
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setBottomSheetEnabled(true);
        setContentView(LayoutIds.magazine_viewer_with_toolbar_layout);
        // The cast assumes that action_bar_layout in this layout is an FLToolbar; any other view
        // type fails with a ClassCastException.
        FLToolbar actionBar = (FLToolbar) findViewById(ViewIds.action_bar_layout);
        setToolbar(actionBar);
        actionBar.setTitle(StringIds.content_guide_title);
        actionBar.setBackgroundColor(Color.WHITE);
        actionBar.setDividerEnabled(true);

        View firstFragmentContainer = findViewById(ViewIds.first_fragment_container);
        ContentGuideFragment fragmentContentGuide = new ContentGuideFragment();
        // When the intent has no extras, the fragment gets null arguments.
        fragmentContentGuide.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .add(firstFragmentContainer.getId(), fragmentContentGuide, "PROFILE")
                .commit();
    }
}
