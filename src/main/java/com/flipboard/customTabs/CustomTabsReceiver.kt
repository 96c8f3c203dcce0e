package com.flipboard.customTabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.customtabs.CustomTabsActions

/**
 * A [BroadcastReceiver] to handle action button click events from the Custom Tabs menu.
 *
 * `extra_menu_item_action` is used to pass in the selected menu item action.
 */
class CustomTabsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Falls back to -1 when the clicked-view id extra is absent.
        val menuItemId = intent.getIntExtra("android.support.customtabs.extra.EXTRA_REMOTEVIEWS_CLICKED_ID", -1)
        // Null when the broadcast carries no action extra; passed on unchanged.
        val menuItemAction = intent.getStringExtra("extra_menu_item_action")
        CustomTabsActions.onActionClick(context, menuItemId, menuItemAction)
    }
}
