/*
 * Shows one spotlight page per configured section, each with an image, title, subhead, optional
 * metadata row and video icon; tapping the image opens the section. Page views come from an
 * ObjectPool keyed by the holder class. destroyItem returns a view to the pool, and
 * instantiateItem reuses one when available or inflates and styles a new one. The holder is stored
 * in the view's tag, so a reused view skips the lookups and the one-time styling.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import dk.ObjectPool;
import dk.StringUtils;

import flipboard.gui.section.SectionLauncher;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigSection;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageLoader;

import java.util.List;

import res.DimenRes;
import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

public class SpotlightPagerAdapter extends PagerAdapter {
	Context context;
	private LayoutInflater inflater;
	private List<ConfigSection> sections;
	private ObjectPool<Class> viewCache;

	public SpotlightPagerAdapter(Context context, List<ConfigSection> sections) {
		this.context = context;
		// The list is held by reference, and getCount and instantiateItem read it directly.
		this.sections = sections;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewCache = new ObjectPool<>(1, sections.size());
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view is pooled and also detached from the container, so instantiateItem can add it
		// again later.
		viewCache.recycle(SpotlightViewHolder.class, object);
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return sections.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = viewCache.obtain(SpotlightViewHolder.class, View.class);
		SpotlightViewHolder viewHolder;
		if (view == null) {
			view = inflater.inflate(LayoutIds.spotlight_page, container, false);
			viewHolder = new SpotlightViewHolder(view);
			// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so these sizes are 16sp and 25sp.
			viewHolder.subheadView.setTextSize(2, 16);
			viewHolder.titleView.setTextSize(2, 25);

			// The title's side margins reuse the spotlight_title_side_margin dimension, with an
			// 8dp top margin. This styling runs once per inflated view, not on reuse.
			int thumbWidth = context.getResources().getDimensionPixelSize(DimenRes.spotlight_title_side_margin);
			int metaMargin = StringUtils.dpToPixels(context, 8);
			RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) viewHolder.titleView.getLayoutParams();
			titleParams.setMargins(thumbWidth, metaMargin, thumbWidth, 0);
			viewHolder.titleView.setLayoutParams(titleParams);
			viewHolder.titleView.setTypeface(FlipboardManager.getInstance().getBoldSerifTypeface());
			viewHolder.mediaView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			viewHolder.mediaView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

			view.setTag(viewHolder);
		} else {
			viewHolder = (SpotlightViewHolder) view.getTag();
		}

		// Binding runs for new and reused views alike, overwriting the text, visibility, image and
		// click listener left by the previous section.
		final ConfigSection section = sections.get(position);
		viewHolder.subheadView.setText(section.subhead);
		viewHolder.titleView.setText(section.getTitle());
		ConfigBrick brick = section.brick;
		// The metadata row is shown when the brick asks for either the author or the title.
		boolean foundMeta = brick.showAuthor || brick.showTitle;
		viewHolder.metaView.setVisibility(foundMeta ? View.VISIBLE : View.GONE);
		ImageLoader.createRequestFactory(context)
				.fromUrl(section.brick.getImageURL())
				.centerCrop()
				.placeholderResId(DrawableIds.spotlight_placeholder)
				.intoMediaView(viewHolder.mediaView);
		viewHolder.mediaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the section bound in this call; each rebind replaces the listener.
				SectionLauncher.fromDrawerItem(section).openWithSection(context, "spotlight", null, null);
			}
		});
		viewHolder.mediaView.setTag(section);
		viewHolder.videoIconView.setVisibility(section.videoIcon ? View.VISIBLE : View.GONE);
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// Each page is identified by its root view, which instantiateItem returns.
		return view == o;
	}

	static class SpotlightViewHolder {
		FLMediaView mediaView;
		FLStaticTextView titleView;
		FLStaticTextView subheadView;
		View videoIconView;
		View metaView;

		public SpotlightViewHolder(View root) {
			mediaView = (FLMediaView) root.findViewById(ViewIds.spotlight_media);
			titleView = (FLStaticTextView) root.findViewById(ViewIds.spotlight_title);
			subheadView = (FLStaticTextView) root.findViewById(ViewIds.spotlight_subhead);
			videoIconView = root.findViewById(ViewIds.spotlight_video_icon);
			metaView = root.findViewById(ViewIds.spotlight_meta);
		}
	}
}
