/*
 * Builds a vertical sheet with a title and a list of labels. Each time it is attached, it queries
 * the package manager for activities that handle the intent and puts them after the mixins. The
 * filter applies only to the queried activities, not to the mixins. The comparator, if set, then
 * sorts the whole list. A tap passes that row's ActivityInfo to the listener.
 */
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Flipboard's bottomsheet-commons library (com.flipboard:bottomsheet-commons), which
 * Maven Central doesn't serve: only the members the app calls.
 *
 * A sheet listing the activities that handle an intent, plus any mixins, filtered and sorted as
 * set; a tap on a row hands its ActivityInfo to the listener.
 */
public class IntentPickerSheetView extends LinearLayout {

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    /** One target: an activity that handles the intent, or a mixin the app adds. */
    public static class ActivityInfo {
        public final String label;
        public final ComponentName componentName;
        public final Drawable icon;
        public Object tag;

        public ActivityInfo(Drawable icon, String label, Context context, Class<?> clazz) {
            this.icon = icon;
            this.label = label;
            this.componentName = new ComponentName(context, clazz.getName());
        }

        ActivityInfo(ResolveInfo resolveInfo, CharSequence label, ComponentName componentName) {
            // Queried targets get no icon here, so the list shows only labels, unlike the library,
            // whose picker shows each target's icon.
            this.icon = null;
            this.label = label.toString();
            this.componentName = componentName;
        }

        /** [intent] aimed at this target's component. */
        public Intent getConcreteIntent(Intent intent) {
            Intent concrete = new Intent(intent);
            concrete.setComponent(componentName);
            return concrete;
        }
    }

    private final Intent intent;
    private final OnIntentPickedListener listener;
    private final ListView listView;
    private Filter filter;
    private Comparator<ActivityInfo> sortMethod;
    private List<ActivityInfo> mixins = new ArrayList<>();

    public IntentPickerSheetView(Context context, Intent intent, int titleRes, OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        this.listener = listener;
        setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText(titleRes);
        title.setPadding(32, 32, 32, 16);
        addView(title);
        listView = new ListView(context);
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setMixins(List<ActivityInfo> mixins) {
        this.mixins = new ArrayList<>(mixins);
    }

    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        this.sortMethod = sortMethod;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final List<ActivityInfo> infos = new ArrayList<>(mixins);
        PackageManager packageManager = getContext().getPackageManager();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            ComponentName componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            ActivityInfo info = new ActivityInfo(resolveInfo, resolveInfo.loadLabel(packageManager), componentName);
            if (filter == null || filter.include(info)) {
                infos.add(info);
            }
        }
        if (sortMethod != null) {
            Collections.sort(infos, sortMethod);
        }
        List<String> labels = new ArrayList<>();
        for (ActivityInfo info : infos) {
            labels.add(info.label);
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onIntentPicked(infos.get(position));
            }
        });
    }
}
