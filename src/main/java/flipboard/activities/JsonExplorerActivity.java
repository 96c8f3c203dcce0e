/*
 * Browses the user's sections and feed items and shows the JSON form of a chosen item, its
 * commentary or a section. onCreate reads sectionId, feedItemId and displayType from the intent,
 * resolves the section from the current user (finishing if there is none), looks up the item and
 * lets the display type pick a view: a menu of display types, the list of all sections, a
 * section's loaded items, or JSON text. Every list tap starts a new instance of this activity with
 * narrower extras, so drilling down builds a chain of activities. loadJson serializes off the main
 * thread and posts the text back; search highlights matches in that text, and the share menu sends
 * it as plain text.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import dk.CollectionUtils;
import dk.SectionListener;

import flipboard.gui.CoverTextView;
import flipboard.gui.FLMediaView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import res.DrawableIds;
import res.LayoutIds;
import res.MenuRes;
import res.ViewIds;

public class JsonExplorerActivity extends BaseActivity {
    /**
     * Lists sections, items or display types; the JSON views hide it and show contentView instead.
     */
    private ListView listView;
    TextView contentView;
    /**
     * Visible while JSON is being built or an empty section is refreshing.
     */
    ProgressBar progressBar;
    /**
     * Resolved in onCreate through findItemByIdOrDefault and possibly null, so each branch that
     * uses it checks first.
     */
    FeedItem feedItem;
    Section section;
    String sectionId;
    String feedItemId;
    /**
     * Kept so onResume can refresh the all-sections list when the user comes back to it.
     */
    private ListBaseAdapter<?> adapter;
    private FLToolbar toolbar;

    /**
     * Passed between instances as a Serializable intent extra. TOP has no case of its own in
     * onCreate and takes the default branch, which is also used when the extra is missing.
     */
    public enum DisplayType {
        ITEM,
        ITEM_COMMENTARY,
        SECTION,
        ALL_SECTIONS,
        TOP
    }

    private DisplayType displayType;

    /**
     * Registered only by the SECTION view when no items are loaded yet; onDestroy unregisters it.
     */
    private SectionListener<Section, Section.UpdateState, Object> sectionListener;

    /**
     * Matching runs on a copy with accents stripped and lowercased, while the spans go onto the
     * original text. The query is normalized the same way, so case and accents do not matter.
     * Example: text "Café au lait", query "cafe" gives span 0..4 over "Café".
     */
    /** [s] with accents stripped and lowercased, e.g. "Café" gives "cafe". */
    private static String fold(String s) {
        // NFD splits an accented letter into a base letter plus a combining mark, and the regex
        // drops the marks. For a precomposed letter such as "é" the folded string keeps the same
        // length, so match positions in it line up with the original text.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
    }

    public static CharSequence highlightMatches(String query, String text) {
        String formattedContent = fold(text);
        query = fold(query);
        int index = formattedContent.indexOf(query);
        if (index >= 0) {
            Spannable result = new SpannableString(text);
            // Each next search starts at the end of the previous match, so matches never overlap.
            // Example: text "aaaa" with query "aa" gives spans 0..2 and 2..4.
            while (index >= 0) {
                // The min calls keep span bounds inside the original text even if the folded copy
                // came out longer than it.
                final int start = Math.min(index, text.length());
                final int end = Math.min(index + query.length(), text.length());
                result.setSpan(new BackgroundColorSpan(Color.YELLOW), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = formattedContent.indexOf(query, end);
            }
            return result;
        }
        // With no match the text is returned as a plain String, so any earlier highlighting is not
        // carried over.
        return text;
    }

    /**
     * Base for the three list adapters. A null list becomes an empty one, so getCount returns 0
     * rather than throwing, and the item id is just the row position.
     */
    private static abstract class ListBaseAdapter<E> extends BaseAdapter {
        List<E> items;

        public ListBaseAdapter(List<E> items) {
            // The caller's list is kept by reference rather than copied, so notifyDataSetChanged
            // shows later changes to it; onResume relies on this for the all-sections list.
            this.items = items == null ? new ArrayList<E>() : items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public E getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private class FeedItemAdapter extends ListBaseAdapter<FeedItem> {

        public FeedItemAdapter(List<FeedItem> items) {
            super(items);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String subtitle;
            ViewHolder holder;
            // A recycled row carries its ViewHolder in its tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(LayoutIds.jsonExplorerListItem, null);
                holder = new ViewHolder();
                holder.mediaView = (FLMediaView) convertView.findViewById(ViewIds.jsonExplorerItemImage);
                holder.titleView = (CoverTextView) convertView.findViewById(ViewIds.jsonExplorerItemTitle);
                holder.subtitleView = (CoverTextView) convertView.findViewById(ViewIds.jsonExplorerItemSubtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FeedItem item = items.get(position);

            ImageLoader.createRequestFactory(JsonExplorerActivity.this).fromImage(item.getAvailableImage()).intoMediaView(holder.mediaView);

            holder.titleView.setText(item.getTitle());
            // The creation time is taken as seconds and scaled to the milliseconds DateUtils
            // expects; for example 60 becomes 60000.
            long date = item.getDateCreated() * 1000L;
            // Flags 0 give the date and FORMAT_SHOW_TIME gives the time, so the subtitle reads
            // "created <date> at <time>".
            CharSequence formattedDate = DateUtils.formatDateTime(JsonExplorerActivity.this, date, 0);
            CharSequence formattedTime = DateUtils.formatDateTime(JsonExplorerActivity.this, date, DateUtils.FORMAT_SHOW_TIME);
            subtitle = "created " + formattedDate + " at " + formattedTime;
            holder.subtitleView.setText(subtitle);
            return convertView;
        }
    }

    private class SectionAdapter extends ListBaseAdapter<Section> {

        public SectionAdapter(List<Section> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(LayoutIds.jsonExplorerListItem, null);
                holder = new ViewHolder();
                holder.mediaView = convertView.findViewById(ViewIds.jsonExplorerItemImage);
                holder.titleView = convertView.findViewById(ViewIds.jsonExplorerItemTitle);
                holder.subtitleView = convertView.findViewById(ViewIds.jsonExplorerItemSubtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Section section = items.get(position);
            // The image comes from the section's primary item when there is one, otherwise from
            // the section's own image URL.
            FeedItem item = section.getPrimaryItem();
            if (item != null) {
                ImageLoader.createRequestFactory(JsonExplorerActivity.this).fromImage(item.getAvailableImage()).intoMediaView(holder.mediaView);
            } else {
                ImageLoader.createRequestFactory(JsonExplorerActivity.this).fromUrl(section.getImageUrl()).intoMediaView(holder.mediaView);
            }
            holder.titleView.setText(section.getTitle());
            int sectionItemCount = section.getItemsLoaded().size();
            // An empty section shows a prompt, because tapping it opens the SECTION view, which
            // refreshes a section that has no items loaded.
            if (sectionItemCount == 0) {
                holder.subtitleView.setText("Select to fetch new items");
            } else {
                holder.subtitleView.setText(sectionItemCount + " items loaded");
            }
            return convertView;
        }
    }

    /**
     * Used by all three adapters, which all inflate the same row layout.
     */
    static class ViewHolder {
        FLMediaView mediaView;
        CoverTextView titleView;
        CoverTextView subtitleView;
    }

    private void loadJson(final Object object) {
        // Serialization runs on an IO thread, and the text is posted back to the main thread
        // because views may only be touched there. A null result shows a fallback message, and the
        // progress bar is hidden in both cases.
        FlipboardManager.getInstance().subscribeRunnableIo(new Runnable() {
            @Override
            public void run() {
                final String json = CollectionUtils.toJson(object);
                FlipboardManager.getInstance().runOnMainThreadNow(new Runnable() {
                    @Override
                    public void run() {
                        contentView.setText(json == null ? "Could not load JSON" : json);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * An instance method because the activity is the intent's context; the keys must match the
     * ones onCreate reads. The SECTION header button passes a null item id with ITEM, which
     * reaches the section-JSON path when the item lookup yields nothing.
     */
    public Intent createIntent(DisplayType displayType, String sectionId, String feedItemId) {
        Intent i = new Intent(this, JsonExplorerActivity.class);
        i.putExtra("sectionId", sectionId);
        i.putExtra("feedItemId", feedItemId);
        i.putExtra("displayType", displayType);
        return i;
    }

    /**
     * Replaces the adapter and click handler each time it is called. A tap opens the ITEM view for
     * the tapped item, keeping the current section id.
     */
    void showItems(List<FeedItem> items, String title) {
        toolbar.setTitle(title);
        adapter = new FeedItemAdapter(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent jsonIntent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                jsonIntent.putExtra("sectionId", sectionId);
                jsonIntent.putExtra("feedItemId", ((FeedItem) parent.getItemAtPosition(position)).getId());
                jsonIntent.putExtra("displayType", DisplayType.ITEM);
                startActivity(jsonIntent);
            }
        });
    }

    @Override
    public String getScreenName() {
        return "json_explorer";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here if the activity is already finishing once the base setup has run.
        if (isFinishing()) {
            return;
        }

        setContentView(LayoutIds.jsonExplorer);

        listView = (ListView) findViewById(ViewIds.jsonExplorerList);
        contentView = (TextView) findViewById(ViewIds.jsonExplorerContent);
        progressBar = (ProgressBar) findViewById(ViewIds.jsonExplorerProgress);
        toolbar = (FLToolbar)findViewById(ViewIds.toolbar);
        SearchView searchView = (SearchView) findViewById(ViewIds.jsonExplorerSearch);
        setToolbar(toolbar);

        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if(menuItem.getItemId() == ViewIds.jsonExplorerShare){
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // Shares whatever contentView shows at that moment; toString drops any
                    // highlight spans.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, contentView.getText().toString());
                    shareIntent.setType("text/plain");
                    startActivity(shareIntent);
                    return true;
                }
                return false;
            }
        });

        Intent intent = getIntent();
        sectionId = intent.getStringExtra("sectionId");
        feedItemId = intent.getStringExtra("feedItemId");
        section = FlipboardManager.getInstance().getCurrentUser().getSection(sectionId);
        // Without a section none of the views can be built, so the activity closes at once.
        if (section == null) {
            finish();
            return;
        }
        feedItem = section.findItemByIdOrDefault(feedItemId);
        displayType = (DisplayType) intent.getSerializableExtra("displayType");
        // A missing extra falls back to TOP, which onCreate handles in its default branch.
        if (displayType == null) {
            displayType = DisplayType.TOP;
        }
        switch (displayType) {
            case ITEM_COMMENTARY:
                if (feedItem != null) {
                    listView.setVisibility(View.GONE);
                    interceptTouches = false;
                    progressBar.setVisibility(View.VISIBLE);
                    // Serializes the item's commentary object rather than the item itself.
                    loadJson(feedItem.getCommentary());
                    // A null or empty title is replaced by a visible placeholder.
                    if (feedItem.getTitle() == null || feedItem.getTitle().length() == 0) {
                        toolbar.setTitle("~ No Title Found ~");
                    } else {
                        toolbar.setTitle(feedItem.getTitle());
                    }
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Queries under three characters are ignored. Highlighting runs on the
                            // text currently shown and toString drops old spans, so only the
                            // latest query stays highlighted. Returning false leaves the
                            // SearchView's default handling in place.
                            if (!TextUtils.isEmpty(query) && query.length() >= 3) {
                                contentView.setText(highlightMatches(query, contentView.getText().toString()));
                            }
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            return false;
                        }
                    });
                    setToolbar(toolbar);
                }
                break;
            case ITEM:
                if (feedItem != null) {
                    // A group item is shown as a list of its child items, each opening its own
                    // ITEM view, instead of as JSON.
                    if (feedItem.isGroup()) {
                        showItems(feedItem.getItems(), feedItem.getTitle());
                    } else {
                        listView.setVisibility(View.GONE);
                        interceptTouches = false;
                        progressBar.setVisibility(View.VISIBLE);
                        loadJson(feedItem);
                        if (feedItem.getTitle() == null || feedItem.getTitle().length() == 0) {
                            toolbar.setTitle("~ No Title Found ~");
                        } else {
                            toolbar.setTitle(feedItem.getTitle());
                        }
                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                if (!TextUtils.isEmpty(query) && query.length() >= 3) {
                                    contentView.setText(highlightMatches(query, contentView.getText().toString()));
                                }
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {
                                return false;
                            }
                        });
                        setToolbar(toolbar);
                    }
                } else {
                    // With no item resolved, the JSON shown is that of the object returned by
                    // section.getTocSectionForEdit(), under the section's title.
                    listView.setVisibility(View.GONE);
                    interceptTouches = false;
                    progressBar.setVisibility(View.VISIBLE);
                    loadJson(section.getTocSectionForEdit());
                    toolbar.setTitle(section.getTitle());
                }
                break;
            case SECTION:
                // The header button opens the ITEM view with no item id, which leads to the
                // section-JSON path.
                Button titleButton = new Button(this);
                titleButton.setText("Section JSON");
                titleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(createIntent(DisplayType.ITEM, sectionId, null));
                    }
                });
                listView.addHeaderView(titleButton);

                final List<FeedItem> items = section.getItemsLoaded();
                // If nothing is loaded yet, the view registers a listener and forces a refresh. On
                // END_UPDATE the list is built on the main thread. The listener stays registered
                // until onDestroy, so each later END_UPDATE rebuilds the adapter again.
                if (items.size() == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    sectionListener = new SectionListener<Section, Section.UpdateState, Object>() {
                        @Override
                        public void onSectionUpdate(Section section, Section.UpdateState updateState, Object updateInfo) {
                            if (updateState == Section.UpdateState.END_UPDATE) {
                                FlipboardManager.getInstance().runOnMainThreadNow(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        showItems(JsonExplorerActivity.this.section.getItemsLoaded(), JsonExplorerActivity.this.section.getTitle());
                                    }
                                });
                            }
                        }
                    };
                    section.addListener(sectionListener);
                    FeedUpdater.refreshSection(section, true, false);
                } else {
                    showItems(items, section.getTitle());
                }
                break;
            case ALL_SECTIONS:
                toolbar.setTitle("JSON Explorer");
                // The adapter holds this list itself, which lets onResume pick up changes with
                // notifyDataSetChanged.
                final List<Section> sections = FlipboardManager.getInstance().getUser().sections;
                SectionAdapter adapter = new SectionAdapter(sections);
                this.adapter = adapter;
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent jsonIntent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                        // Opens the SECTION view by remote id; no item id is passed, so the
                        // child's feedItemId is null.
                        jsonIntent.putExtra("sectionId", ((Section) parent.getItemAtPosition(position)).getRemoteId());
                        jsonIntent.putExtra("displayType", DisplayType.SECTION);
                        startActivity(jsonIntent);
                    }
                });
                break;
            default:
                // Builds the menu of display types. ITEM appears only when an item was found, and
                // commentary only when that item has commentary entries; SECTION and ALL_SECTIONS
                // follow. Example: an item without commentary gives [ITEM, SECTION, ALL_SECTIONS].
                if (feedItem != null || section != null) {
                    toolbar.setTitle("JSON Explorer");
                    List<DisplayType> types = new ArrayList<>();
                    if (feedItem != null) {
                        types.add(DisplayType.ITEM);
                        // Commentary is offered only when the item has commentary entries.
                        if (feedItem.getCommentary() != null && !feedItem.getCommentary().getCommentary().isEmpty()) {
                            types.add(DisplayType.ITEM_COMMENTARY);
                        }
                    }
                    if (section != null) {
                        types.add(DisplayType.SECTION);
                    }
                    types.add(DisplayType.ALL_SECTIONS);

                    final DisplayTypeAdapter displayTypeAdapter = new DisplayTypeAdapter(types);
                    listView.setAdapter(displayTypeAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            DisplayType type = displayTypeAdapter.getItem(position);
                            // Both ids are passed on so the child resolves the same section and
                            // item.
                            startActivity(createIntent(type, sectionId, feedItemId));
                        }
                    });
                } else {
                    // Opens the all-sections view without finishing this one.
                    startActivity(createIntent(DisplayType.ALL_SECTIONS, null, null));
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.jsonExplorerMenu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops the section from calling back into a destroyed activity.
        if (sectionListener != null) {
            if (section != null) {
                section.removeListener(sectionListener);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the all-sections list is refreshed, so the item counts in its subtitles reflect
        // sections loaded while the user was in a child view.
        if (displayType == DisplayType.ALL_SECTIONS && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void applyOrientation() {
        // Lets the device rotate according to the user's setting instead of using the base
        // activity's orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Rows are drawn from the activity's feedItem and section fields rather than from the list
     * entries. The ITEM and ITEM_COMMENTARY rows appear only when onCreate found a non-null
     * feedItem.
     */
    private class DisplayTypeAdapter extends ListBaseAdapter<DisplayType> {

        public DisplayTypeAdapter(List<DisplayType> displayTypes) {
            super(displayTypes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(LayoutIds.jsonExplorerListItem, null);
                holder = new ViewHolder();
                holder.mediaView = (FLMediaView) convertView.findViewById(ViewIds.jsonExplorerItemImage);
                holder.titleView = (CoverTextView) convertView.findViewById(ViewIds.jsonExplorerItemTitle);
                holder.subtitleView = (CoverTextView) convertView.findViewById(ViewIds.jsonExplorerItemSubtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DisplayType type = getItem(position);
            switch (type) {
                case ITEM:
                    FeedItem firstItem = feedItem;
                    Image image = firstItem.getAvailableImage();
                    if (image != null) {
                        ImageLoader.createRequestFactory(JsonExplorerActivity.this).fromImage(image).intoMediaView(holder.mediaView);
                    }
                    holder.titleView.setText(firstItem.getTitle());
                    long date = firstItem.getDateCreated() * 1000L;
                    CharSequence formattedDate = DateUtils.formatDateTime(JsonExplorerActivity.this, date, 0);
                    CharSequence formattedTime = DateUtils.formatDateTime(JsonExplorerActivity.this, date, DateUtils.FORMAT_SHOW_TIME);
                    String subtitle = "created " + formattedDate + " at " + formattedTime;
                    holder.subtitleView.setText(subtitle);
                    break;
                case ITEM_COMMENTARY:
                    holder.titleView.setText(feedItem.getTitle());
                    holder.subtitleView.setText("<Commentary>");
                    break;
                case SECTION:
                    FeedItem item = section.getPrimaryItem();
                    if (item != null) {
                        Image avaliableImage = item.getAvailableImage();
                        if (avaliableImage != null) {
                            ImageLoader.createRequestFactory(JsonExplorerActivity.this).fromImage(avaliableImage).intoMediaView(holder.mediaView);
                        }
                    } else if (section.getImageUrl() != null) {
                        ImageLoader.createRequestFactory(JsonExplorerActivity.this).fromUrl(section.getImageUrl()).intoMediaView(holder.mediaView);
                    }
                    holder.titleView.setText(section.getTitle());
                    holder.subtitleView.setText(section.getItemsLoaded().size() + " items loaded");
                    break;
                case ALL_SECTIONS:
                    holder.titleView.setText("All Sections");
                    int sectionCount = FlipboardManager.getInstance().getUser().sections.size();
                    holder.subtitleView.setText(sectionCount + " Sections");
                    // The all-sections row always shows a fixed icon instead of a loaded image.
                    holder.mediaView.setImageResource(DrawableIds.allSectionsIcon);
                    break;
                default:
                    break;
            }

            return convertView;
        }
    }
}
