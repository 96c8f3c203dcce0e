// Stand-in for the Sourcepoint CMP SDK (com.sourcepoint.cmplibrary), which is not served here:
// only the members the app calls. Sourcepoint's servers are not reachable, so no message or
// privacy manager ever loads: every load ends in SpClient.onError, and no consent is stored.
package com.sourcepoint.cmplibrary.model

enum class PMTab {
    DEFAULT, PURPOSES, VENDORS, FEATURES
}
