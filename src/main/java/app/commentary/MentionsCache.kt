/*
 * Process-wide LRU cache of at most ten MentionTracker entries keyed by id; a missing id yields a
 * new tracker that is not stored.
 */
package app.commentary

import app.feed.item.MentionTracker
import androidx.collection.LruCache

object MentionsCache {
  private val mentionsCache = LruCache<String, MentionTracker>(10)

  fun removeMentions(id: String) {
    mentionsCache.remove(id)
  }

  fun getMentions(id: String): MentionTracker {
    return mentionsCache.get(id) ?: MentionTracker()
  }

  fun putMentions(id: String, mentionsString: MentionTracker) {
    mentionsCache.put(id, mentionsString)
  }
}
