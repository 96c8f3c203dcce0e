/*
 * Picks the custom feed flow from a setting string, falling back to LEGACY_EVSAFEN_FLOW when push
 * is off or when no name matches.
 */
package com.flipboard.evsafen

import flipboard.service.FlipboardManager

enum class EvsafenFlow {
    LEGACY_EVSAFEN_FLOW,
    SOURCES_SHOPPING_CART;

    companion object {
        @JvmStatic
        fun resolve(value: String): EvsafenFlow {
            if (!FlipboardManager.instance.isPushEnabled) {
                return LEGACY_EVSAFEN_FLOW
            }
            // Matching is exact and case-sensitive, so "sources_shopping_cart" resolves to legacy.
            EvsafenFlow.values().forEach { flow ->
                if (flow.name == value) {
                    return flow
                }
            }

            return LEGACY_EVSAFEN_FLOW
        }
    }
}
