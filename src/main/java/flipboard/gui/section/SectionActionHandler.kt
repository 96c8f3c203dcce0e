/*
 * Sends a social action button press to SectionActionRouter. It calls the matching providers only
 * at press time, so each press reads the current context and item data. touchOverflow changes two
 * actions: a like opens the comment editor instead, and a flip opens comments instead. Actions not
 * listed here do nothing.
 */
package flipboard.gui.section

class SectionActionHandler(private val provideContext: () -> SectionNavigation,
                           private val provideCommentInfo: () -> ItemFlags,
                           private val provideLikeInfo: () -> SectionItemView,
                           private val provideFlipInfo: () -> ActionInfo,
                           private val provideShareInfo: () -> ShareAction,
                           private val provideExternalRepostInfo: () -> ActionInfo,
                           private val provideMastodonBoostInfo: () -> FeedItemHolder) : (SocialActionType, Boolean) -> Unit {

    override fun invoke(action: SocialActionType, touchOverflow: Boolean) {
        when (action) {
            SocialActionType.LIKE -> {
                if (touchOverflow) {
                    SectionActionRouter.openCommentEditor(provideContext(), provideCommentInfo())
                } else {
                    SectionActionRouter.toggleLike(provideContext(), provideLikeInfo())
                }
            }

            // The comment route ignores touchOverflow and relies on handleCommentInfo's default of
            // false.
            SocialActionType.COMMENT -> SectionActionRouter.handleCommentInfo(provideContext(), provideCommentInfo())

            SocialActionType.FLIP -> {
                if (touchOverflow) {
                    SectionActionRouter.openComments(provideContext(), provideCommentInfo())
                } else {
                    SectionActionRouter.handleFlipInfo(provideContext(), provideFlipInfo())
                }
            }

            SocialActionType.SHARE -> SectionActionRouter.handleShareInfo(provideContext(), provideShareInfo())

            // An external repost reuses the flip path with its own info provider, so it opens the
            // same composer dialog.
            SocialActionType.EXTERNAL_REPOST -> SectionActionRouter.handleFlipInfo(provideContext(), provideExternalRepostInfo())

            SocialActionType.MASTODON_BOOST -> SectionActionRouter.showMastodonBoost(provideContext(), provideMastodonBoostInfo())

            else -> {
            }
        }
    }
}
