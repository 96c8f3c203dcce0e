/*
 * Row holder that inflates the player no-more-videos layout; binding leaves the inflated view
 * unchanged.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import res.R

class NoMoreVideosViewHolder(parent: ViewGroup) : SectionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.player_no_more_videos, parent, false)) {
    override fun bind(item: TypedItem) {
        // no-op
    }
}
