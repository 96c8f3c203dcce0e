/*
 * Hosts a ServiceDrawerFragment built from four string extras of the launching intent: account id,
 * page key, title and section list item. Any extra that is absent reaches the fragment as null.
 * The fragment goes into the first fragment container under the tag "SERVICE_LIST", and the screen
 * reports itself as "service_list".
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import res.LayoutIds;
import res.ViewIds;

import app.tile.ServiceDrawerFragment;

public class ServiceListActivity extends BaseActivity {
    @Override
    public String getScreenName() {
        return "service_list";
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(LayoutIds.fragment_container);

        View firstFragmentContainer = findViewById(ViewIds.first_fragment_container);
        Intent intent = getIntent();

        ServiceDrawerFragment fragment = ServiceDrawerFragment.newInstance(
                intent.getStringExtra("key_account_id"),
                intent.getStringExtra("key_pagekey"),
                intent.getStringExtra("key_title"),
                intent.getStringExtra("key_section_list_item"));
        getSupportFragmentManager().beginTransaction()
                .add(firstFragmentContainer.getId(), fragment, "SERVICE_LIST")
                .commit();
    }
}
