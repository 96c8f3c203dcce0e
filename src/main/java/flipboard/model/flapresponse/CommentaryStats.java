/*
 * Holds like, comment and share counts, compared by value with a null-tolerant static helper.
 */
package flipboard.model.flapresponse;

import json.BaseModel;

public class CommentaryStats extends BaseModel {
    public int likeCount;
    public int commentCount;
    public int shareCount;

    /**
     * Two nulls are equal through the identity check, and exactly one null is unequal; otherwise
     * all three counts must match.
     */
    public static boolean areEqual(CommentaryStats stats1, CommentaryStats stats2) {
        if (stats1 == stats2) {
            return true;
        }
        if (stats1 == null || stats2 == null) {
            return false;
        }
        return (stats1.likeCount == stats2.likeCount)
                && (stats1.commentCount == stats2.commentCount)
                && (stats1.shareCount == stats2.shareCount);
    }
}
