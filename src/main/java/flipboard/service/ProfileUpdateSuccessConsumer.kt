/*
 * Applies a profile-privacy update reply to the current user and reloads that user's magazines.
 */
package flipboard.service

import flipboard.model.UserInfo
import java.io.IOException
import io.reactivex.rxjava3.functions.Consumer

/**
 * 隐私更新成功
 *
 */
internal object ProfileUpdateSuccessConsumer : Consumer<UserInfo> {

    override fun accept(userInfo: UserInfo) {
        // Throwing inside doOnNext sends the failure to the chain's error handler, so a reply with
        // success false is handled like a failed request.
        if (!userInfo.success) {
            throw IOException("Error occurred during updateAccountProfile")
        }
        FlipboardManager.instance.currentUser.privateProfile = userInfo.privateProfile
        FlipboardManager.instance.currentUser.fetchMagazines()
    }
}
