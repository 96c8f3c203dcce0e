/*
 * Settings screen for the daydream with one choice, when to fetch items, stored under
 * daydream_fetch_items as a FetchMode name. loadFetchMode reads it, defaulting to WIFI_ONLY. The
 * list shows a description row and a row with the current choice. Tapping the choice row opens a
 * dialog of the three labels, and the picked option is saved and the row redrawn.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import dialogs.AlertDialogFragment;
import dialogs.DialogListenerAdapter;
import flipboard.gui.CoverTextView;
import flipboard.service.FlipboardManager;
import resources.R;

public class FlipboardDreamSettings extends FlipboardActivity implements AdapterView.OnItemClickListener {
    public enum FetchMode {
        WIFI_ONLY,
        ALWAYS,
        NEVER
    }

    FlipboardDreamSettings.FetchMode fetchMode;
    /**
     * Label ids indexed by FetchMode ordinal, so their order must stay WIFI_ONLY, ALWAYS, NEVER to
     * match the enum.
     */
    final int[] optionLabels;
    SettingsAdapter adapter;

    public static FetchMode loadFetchMode() {
        String name = FlipboardManager.getInstance2().getPreferences().getString("daydream_fetch_items",
                FetchMode.WIFI_ONLY.name());
        // valueOf throws IllegalArgumentException when the stored name is not a FetchMode
        // constant.
        return FetchMode.valueOf(name);
    }

    private static int[] getOptionLabels() {
        return new int[]{R.string.daydream_fetch_wifi_on_only, R.string.daydream_fetch_always, R.string.daydream_fetch_never};
    }

    {
        optionLabels = getOptionLabels();
    }

    @Override
    public String getScreenName() {
        return "daydream_settings";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.fetchMode = loadFetchMode();

        setContentView(R.layout.daydream_settings_activity);
        setToolbar(findViewById(R.id.toolbar));
        getToolbar().setTitle(getText(R.string.pref_daydream_title));

        ListView listView = (ListView) findViewById(R.id.daydream_settings_list);
        listView.setAdapter(this.adapter = new SettingsAdapter());

        listView.setOnItemClickListener(this);

        if (!this.launchedByFlipboard) {
            FlipboardManager.getInstance2().setSourceName("system_settings");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (FlipboardManager.getInstance2().isTouchActive()) {
            return;
        }
        int type = adapter.getItemViewType(position);
        if (type == 0) {
            // the description row is not selectable
            return;
        }
        AlertDialogFragment dialog = new AlertDialogFragment();
        int itemCount = optionLabels.length;
        String[] items = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            items[i] = this.getResources().getString(optionLabels[i]);
        }
        // The current mode's ordinal marks the checked item; with ALWAYS stored, item 1 is
        // checked.
        dialog.setItems(items, fetchMode.ordinal());
        dialog.setListener(new DialogListenerAdapter() {
            @Override
            public void onItemClick(DialogFragment dialog, int which) {
                // The dialog position maps straight to the enum through the shared order; the name
                // is saved with apply, and notifyDataSetChanged redraws row 1 with the new label.
                fetchMode = FetchMode.values()[which];
                FlipboardManager.getInstance2().getPreferences().edit().putString("daydream_fetch_items", fetchMode.name()).apply();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        dialog.show(getSupportFragmentManager(), "daydream_update");
    }

    class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Row 0 is the description and row 1 the fetch setting; the two view types keep a
            // recycled description view from being handed to the setting row.
            return 2;
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (position == 0) {
                if (view == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    view = inflater.inflate(R.layout.daydream_settings_description, parent, false);
                }
                CoverTextView descriptionView = (CoverTextView) view.findViewById(R.id.settings_description);
                descriptionView.setText("");
            } else if (position == 1) {
                LayoutInflater inflater = getLayoutInflater();
                // Inflated on every call, and it reads fetchMode each time, so it always shows the
                // mode chosen last.
                view = inflater.inflate(R.layout.cover_text_row, parent, false);

                CoverTextView titleView = (CoverTextView) view.findViewById(R.id.cover_text_title);
                CoverTextView settingView = (CoverTextView) view.findViewById(R.id.cover_text_subtitle);

                titleView.setText(getResources().getString(R.string.daydream_fetch_items_title));
                settingView.setText(getResources().getString(optionLabels[fetchMode.ordinal()]));
                settingView.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

}
