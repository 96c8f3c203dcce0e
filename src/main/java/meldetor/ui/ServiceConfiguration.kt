package meldetor.ui

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * How the instance selector presents one federated service and how its login is opened.
 *
 * @param serviceId the SourceService name, sent to login as the service
 * @param iconRes vector logo shown in the header
 * @param colorRes color of the beta label
 * @param hint placeholder of the instance name field
 * @param description HTML shown below the form
 * @param connectSource usage source of the login and of the help chat
 */
data class ServiceConfiguration(
    val serviceId: String,
    @DrawableRes val iconRes: Int,
    @ColorRes val colorRes: Int,
    val hint: String,
    val description: String,
    val connectSource: String,
)
