/*
 * Registers a publisher configuration with the comScore client list and then starts analytics, so
 * the client is added before start is called.
 */
package app.inject

import android.content.Context
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import flipboard.util.FlipLogger

object ComscoreHelper {
    private val log = FlipLogger.create("ComscoreHelper")

    fun start(context: Context) {
        PublisherConfiguration.Builder().run {
            publisherId("YOUR_COMSCORE_PUBLISHER_ID")
            build()
        }.also(Analytics.getConfiguration()::addClient)
        Analytics.start(context)
    }
}
