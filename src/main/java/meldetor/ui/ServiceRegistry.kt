/*
 * Maps service names to the configuration the instance selector looks up by its ID argument. Only
 * Pixelfed is registered, keyed by SourceService.pixelfed.name.
 */
package meldetor.ui

import app.colors.ThemeColors
import app.feed.item.SourceService
import app.resources.R

/**
 * The key and serviceId use the same name, so the ID used for the lookup is also the one sent to
 * login.
 */
val SERVICES: Map<String, ServiceConfiguration> = mapOf(
    SourceService.pixelfed.name to ServiceConfiguration(
        serviceId = SourceService.pixelfed.name,
        iconRes = R.drawable.ic_social_pixelfed_small,
        colorRes = ThemeColors.pixelfed,
        hint = "e.g. pixelfed.social",
        description = "If you do not have a Pixelfed account, click " +
                "<a href=\"https://pixelfed.org/how-to-join\">here</a> to create one.",
        connectSource = "service_connect_pixelfed",
    )
)
