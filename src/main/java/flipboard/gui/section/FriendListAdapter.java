/*
 * RecyclerView adapter that renders the owning SuggestedFollowersFragment's items as user rows,
 * plus one trailing footer row while the owner's hasMore is set. It reads owner.items and
 * owner.hasMore on every call, so the owner must call notifyDataSetChanged after changing them.
 * User rows show the name, verification, bio and avatar, open the user's section when tapped, and
 * bind a follow button to the current user's section for that link. The from string is passed on
 * as the navigation source in both cases.
 */
package flipboard.gui.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import res.R;
import dk.StringUtils;

class FriendListAdapter extends RecyclerView.Adapter {
    private SuggestedFollowersFragment owner;
    private String from;

    public FriendListAdapter(SuggestedFollowersFragment owner, String from) {
        this.owner = owner;
        this.from = from;
    }

    /**
     * Returns null for the footer position, which lies past the end of items.
     */
    private FeedSectionLink getLink(int position) {
        return (position < owner.items.size()) ? owner.items.get(position) : null;
    }

    /**
     * Example: 10 items with hasMore set give 11 rows, and the last one is the footer.
     */
    @Override
    public int getItemCount() {
        int count = owner.items.size();
        if (owner.hasMore) {
            count++;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 0 is a user row; type 1 is the footer, at index items.size().
     */
    @Override
    public int getItemViewType(int position) {
        if (position < owner.items.size()) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawViewHolder, int position) {
        int type = rawViewHolder.getItemViewType();
        // Footer rows carry no data, so only user rows are bound.
        if (type == 0) {
            FeedSectionLink link = getLink(position);
            UserViewHolder viewHolder = (UserViewHolder) rawViewHolder;
            viewHolder.bind(link);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new UserViewHolder(LayoutInflater.from(owner.getContext()).inflate(R.layout.channel_user_item, parent, false));
            case 1:
                return new FooterViewHolder(LayoutInflater.from(owner.getContext()).inflate(R.layout.empty_line_divider, parent, false));
            default:
                break;
        }
        // getItemViewType produces only 0 and 1, and any other type returns null.
        return null;
    }


    class UserViewHolder extends RecyclerView.ViewHolder {
        UsernameTextView nameView;
        TextView descriptionView;
        ImageView avatarView;
        FollowButton followButton;
        FeedSectionLink link;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameView = (UsernameTextView) itemView.findViewById(R.id.user_name);
            descriptionView = (TextView) itemView.findViewById(R.id.bio_text);
            avatarView = (ImageView) itemView.findViewById(R.id.user_avatar);
            followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
            followButton.setInverted(false);
            // The listener reads link at click time, so it opens whatever link the holder was last
            // bound to; before the first bind it does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (link != null) {
                        SectionLauncher.fromFeedLink(link).open(itemView.getContext(), from);
                    }
                }
            });
        }

        void bind(FeedSectionLink link) {
            this.link = link;
            nameView.setText(link.title);
            nameView.setVerifiedType(link.verifiedType);
            StringUtils.setText(descriptionView, link.description);
            ImageLoader.createRequestFactory(avatarView.getContext())
                    .placeholderResId(R.drawable.avatar_default)
                    .fromImage(link.image)
                    .into(avatarView);
            // The follow button acts on the section that the current user holds for this link.
            Section section = FlipboardManager.getInstance2().getCurrentUser().getOrCreateSectionFromFeedLink(link);
            followButton.setSection(section);
            followButton.setFrom(from);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
