/*
 * Lists item-density settings and lets the user pick a density for the whole account and, when a
 * section is found, for that one section. Options live in DensityGroup lists whose first entry is
 * a header, and DensityAdapter flattens them into list positions. A tap calls the option's
 * onSelected, which opens a choice dialog through applyDensity. The choice is written back to the
 * user or to the section. buildOptions then rebuilds every option so the subtitles show the new
 * value, with labels from getDensityLabel.
 */
package flipboard.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import dialogs.AlertDialogFragment;
import dialogs.DialogListenerAdapter;

import flipboard.gui.CoverTextView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import dk.StringFormatter;

public class SettingsDensityActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Replaced by each buildOptions call. The adapter reads it live, so a rebuild appears after
     * notifyDataSetChanged.
     */
    ArrayList<DensityGroup> groups;
    /**
     * Opened in onCreate from the private "flipboard_settings" file; read and written only by
     * checkbox rows.
     */
    SharedPreferences prefs;
    DensityAdapter adapter;

    @Override
    public String getScreenName() {
        return "settings_density";
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Returns early when the base onCreate has already finished the activity, so no views are
        // set up.
        if (isFinishing()) {
            return;
        }
        setContentView(LayoutIds.settings_density);
        setToolbar(findViewById(ViewIds.toolbar));
        getToolbar().setTitle(getText(StringIds.item_density));
        ListView list = (ListView) findViewById(ViewIds.list_view);
        prefs = getSharedPreferences("flipboard_settings", MODE_PRIVATE);
        buildOptions();
        adapter = new DensityAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    /**
     * Builds one group with its header, a global option, and a section option when the section
     * exists. Each option's subtitle and onSelected use the override value captured at build time.
     * After a change, the options must therefore be rebuilt to show the new value.
     */
    void buildOptions() {
        groups = new ArrayList<>();
        DensityGroup globalGroup = new DensityGroup(getString(StringIds.density_global_group));
        groups.add(globalGroup);
        // Read once per build. The anonymous option below keeps this value and does not read it
        // again.
        final String overrideType = FlipboardManager.getInstance2().getCurrentUser().getUserState().state.data.prominenceOverrideType;
        DensityOption globalDensity = new DensityOption(FlipboardManager.getInstance2().getAppResources().getString(StringIds.density_global)) {
            @Override String getSubtitle() {
                return getDensityLabel(overrideType, true);
            }

            @Override void onSelected() {
                applyDensity(null, overrideType);
            }
        };
        globalGroup.options.add(globalDensity);
        String sectionId = getIntent().getStringExtra("extra_section_id");
        // Without the extra, the section option refers to the cover stories section id.
        if (sectionId == null) {
            sectionId = "auth/flipboard/coverstories";
        }
        final Section section = FlipboardManager.getInstance2().getCurrentUser().findSection(sectionId);
        // If the current user has no such section, only the header and the global option are
        // listed.
        if (section != null) {
            final String sectionOverrideType = section.getTocSectionForEdit().getProminenceOverrideType();
            // StringFormatter fills the density_section template with the section's title.
            DensityOption sectionDensity = new DensityOption(StringFormatter.format(FlipboardManager.getInstance2().getAppResources().getString(StringIds.density_section), section.getTitle())) {
                @Override String getSubtitle() {
                    return getDensityLabel(sectionOverrideType, false);
                }

                @Override void onSelected() {
                    applyDensity(section, sectionOverrideType);
                }
            };
            globalGroup.options.add(sectionDensity);
        }
    }

    /**
     * Shows a single-choice dialog for the given section, or for the global setting when section
     * is null, with override marked as the current pick. items and valueList are parallel, so the
     * chosen index picks the value to store. A null value means automatic for the global setting
     * and following the global setting for a section.
     */
    void applyDensity(final Section section, String override) {
        AlertDialogFragment listDialog = new AlertDialogFragment();
        String high = FlipboardManager.getInstance2().getAppResources().getString(StringIds.high);
        String low = FlipboardManager.getInstance2().getAppResources().getString(StringIds.low);
        String auto = FlipboardManager.getInstance2().getAppResources().getString(StringIds.density_auto);
        String follow = FlipboardManager.getInstance2().getAppResources().getString(StringIds.default_following);
        String[] items;
        final List<String> valueList;
        // Only a section can follow the global setting
        if (section != null) {
            items = new String[] {follow, auto, high, low};
            valueList = Arrays.asList(null, "smartDensity", "highDensity", "lowDensity");
        } else {
            items = new String[] {auto, high, low};
            valueList = Arrays.asList(null, "highDensity", "lowDensity");
        }
        // indexOf returns -1 when override is not among the values, for example "smartDensity" in
        // the global list, and the dialog then gets -1 as its checked index. Example: a section
        // whose value is "highDensity" gets index 2, the high entry.
        final int checkedIndex = valueList.indexOf(override);
        listDialog.setItems(items, checkedIndex);
        listDialog.setTitle(FlipboardManager.getInstance2().getAppContext().getString(StringIds.density_global_group));
        listDialog.setListener(new DialogListenerAdapter() {
            @Override
            public void onItemClick(androidx.fragment.app.DialogFragment fragment, int which) {
                super.onItemClick(fragment, which);
                // Picking the entry that is already checked stores nothing. Example: with
                // checkedIndex 2, tapping index 3 for a section stores "lowDensity". With
                // checkedIndex -1, any tap is stored.
                if (which != checkedIndex) {
                    if (section != null) {
                        section.getTocSectionForEdit().setProminenceOverrideType(valueList.get(which));
                        section.refreshSidebar();
                    } else {
                        FlipboardManager.getInstance2().getCurrentUser().setProminenceOverride(valueList.get(which));
                    }
                }
                // Runs after every tap, whether or not a value was stored, so the options capture
                // the current values again.
                buildOptions();
                adapter.notifyDataSetChanged();
            }
        });
        listDialog.showIfActive(SettingsDensityActivity.this, "display_options");
    }

    /**
     * Header rows also reach here. Their onSelected is empty, so tapping them does nothing.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.getItem(position).onSelected();
    }

    /**
     * Maps a stored override to its label. null means automatic for the global setting and
     * following for a section. "highDensity" and "lowDensity" get their own labels. Any other
     * value, including "smartDensity", shows as automatic.
     */
    public static String getDensityLabel(String override, boolean global) {
        String high = FlipboardManager.getInstance2().getAppResources().getString(StringIds.high);
        String low = FlipboardManager.getInstance2().getAppResources().getString(StringIds.low);
        String smart = FlipboardManager.getInstance2().getAppResources().getString(StringIds.density_auto);
        String followed = FlipboardManager.getInstance2().getAppResources().getString(StringIds.default_following);

        if (override == null) {
            return global ? smart : followed;
        }
        if (override.equals("highDensity")) {
            return high;
        } else if (override.equals("lowDensity")) {
            return low;
        } else {
            return smart;
        }
    }

    /**
     * Presents all groups as one flat list with headers included. Positions are recomputed from
     * groups on every call and are not cached.
     */
    class DensityAdapter extends BaseAdapter {
        @Override public boolean areAllItemsEnabled() {
            return true;
        }

        @Override public int getCount() {
            int numItems = 0;
            for (DensityGroup group : groups) {
                // Each group's size includes its header row.
                numItems += group.options.size();
            }
            return numItems;
        }

        /**
         * Walks the groups and subtracts each group's size until position falls inside one.
         * Example: with one group of header, global and section options, position 2 gives the
         * section option. A position past the end returns null.
         */
        @Override public DensityOption getItem(int position) {
            DensityOption result = null;
            boolean done = false;
            for (int sectionIndex = 0; sectionIndex < groups.size() && !done; sectionIndex++) {
                DensityGroup section = groups.get(sectionIndex);
                if (section.options.size() > position) {
                    result = section.options.get(position);
                    done = true;
                } else {
                    position -= section.options.size();
                }
            }
            return result;
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public int getViewTypeCount() {
            // Headers use type 0 and options use type 1, so ListView only hands back a recycled
            // view that was inflated from the matching layout.
            return 2;
        }

        @Override public int getItemViewType(int position) {
            return !getItem(position).isHeader ? 1 : 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            final DensityOption option = getItem(position);
            View view = convertView;
            if (option.isHeader) {
                if (view == null) {
                    view = getLayoutInflater().inflate(LayoutIds.settings_density_header, null);
                }
                FLStaticTextView text = (FLStaticTextView) view.findViewById(ViewIds.text);
                // If the inflated layout has no text view, the view is returned unbound.
                if (text == null) {
                    return view;
                }
                text.setText(option.title.toUpperCase());
            } else {
                if (view == null) {
                    view = getLayoutInflater().inflate(LayoutIds.settings_density_item, null);
                }
                CoverTextView text = (CoverTextView) view.findViewById(ViewIds.title);
                if (text == null) {
                    return view;
                }
                text.setText(option.getTitle());

                CoverTextView subtitle = (CoverTextView) view.findViewById(ViewIds.subtitle);
                if (subtitle != null) {
                    String subtitleText = option.getSubtitle();
                    // A null subtitle removes the subtitle field from the layout, so the title
                    // stands alone.
                    if (subtitleText != null) {
                        subtitle.setText(subtitleText);
                        subtitle.setVisibility(View.VISIBLE);
                    } else {
                        subtitle.setVisibility(View.GONE);
                    }
                }

                final CheckBox checkbox = (CheckBox) view.findViewById(ViewIds.checkbox);
                if (option.showCheckbox) {
                    checkbox.setVisibility(View.VISIBLE);
                    // The checked state comes from the preferences under prefKey and falls back to
                    // defaultChecked when no value is stored.
                    checkbox.setChecked(prefs.getBoolean(option.prefKey, option.defaultChecked));
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // A click is not saved while isTouchActive reports true.
                            if (FlipboardManager.getInstance2().isTouchActive()) {
                                return;
                            }
                            prefs.edit().putBoolean(option.prefKey, checkbox.isChecked()).apply();
                        }
                    });
                } else {
                    // Clears any listener left from an earlier binding of this recycled view.
                    // INVISIBLE keeps the checkbox's space in the row.
                    checkbox.setOnClickListener(null);
                    checkbox.setVisibility(View.INVISIBLE);
                }
                final FLMediaView imageView = (FLMediaView) view.findViewById(ViewIds.image);
                // The image is loaded, scaled to fit, only when the option carries a URL;
                // otherwise the view is removed from layout.
                if (option.imageUrl != null) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageLoader.createRequestFactory(SettingsDensityActivity.this).fromUrl(option.imageUrl).intoMediaView(imageView);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * The constructor makes the header the group's first option, so every group counts its header
     * among the adapter positions.
     */
    private static class DensityGroup {
        ArrayList<DensityOption> options;

        public DensityGroup(String title) {
            options = new ArrayList<DensityOption>();
            options.add(new DensityOption(title, true));
        }
    }

    /**
     * Row data. The rows built in buildOptions override getSubtitle and onSelected, so they
     * compute their subtitle instead of reading the field.
     */
    private static class DensityOption {
        String title;
        String subtitle;
        String imageUrl = null;
        String prefKey;
        boolean showCheckbox;
        boolean defaultChecked;
        boolean isHeader;

        DensityOption(String title) {
            this(title, null, null, false, false);
        }

        DensityOption(String title, String subtitle, String prefKey, boolean showCheckbox, boolean defaultChecked) {
            this.title = title;
            this.subtitle = subtitle;
            this.prefKey = prefKey;
            this.showCheckbox = showCheckbox;
            this.defaultChecked = defaultChecked;
        }

        /**
         * Header constructor. It leaves subtitle, prefKey and imageUrl null and defaultChecked
         * false.
         */
        DensityOption(String title, boolean isHeader) {
            this.title = title;
            showCheckbox = false;
            this.isHeader = isHeader;
        }

        String getTitle() {
            return title;
        }

        String getSubtitle() {
            return subtitle;
        }

        /**
         * Empty by default, so rows that do not override it, such as headers, ignore taps.
         */
        void onSelected() {}
    }
}
