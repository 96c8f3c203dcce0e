// Stand-in for the Sourcepoint CMP SDK (com.sourcepoint.cmplibrary), which is not served here:
// only the members the app calls. Sourcepoint's servers are not reachable, so no message or
// privacy manager ever loads: every load ends in SpClient.onError, and no consent is stored.
package com.sourcepoint.cmplibrary.model.exposed

enum class ActionType {
    SHOW_OPTIONS, REJECT_ALL, ACCEPT_ALL, MSG_CANCEL, CUSTOM, SAVE_AND_EXIT, PM_DISMISS
}
