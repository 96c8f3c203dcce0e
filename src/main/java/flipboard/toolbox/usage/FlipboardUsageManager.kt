package flipboard.toolbox.usage

import android.content.Context
import com.google.gson.Gson
import flipboard.service.FlapBaseUrlOverrides
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream

/**
 * The app's usage manager: events are sent as JSON to [usageUrl] (the flap server's usage endpoint,
 * read at each send so a changed base URL applies), and cached ones are read back one JSON event a line.
 */
class FlipboardUsageManager(
    context: Context,
    httpClient: OkHttpClient,
    override val version: String,
    logToServer: (throwable: Throwable, message: String) -> Unit
) : UsageManager(context, httpClient, {}, logToServer) {

    private val gson = Gson()

    override val usageUrl: String
        get() = FlapBaseUrlOverrides.baseUrl + "/v1/usage"

    override val productType: UsageEvent.ProductType
        get() = UsageEvent.ProductType.android

    override fun readValues(input: InputStream): List<UsageEvent> {
        return input.bufferedReader().readLines()
            .filter { it.isNotBlank() }
            .map { gson.fromJson(it, UsageEvent::class.java) }
    }

    override fun serialize(value: Any?): String = gson.toJson(value)

    override fun serialize(value: Any?, output: OutputStream) {
        output.write(gson.toJson(value).toByteArray())
    }

    override fun onUsageEventsSent(usageEvents: List<UsageEvent>) {
    }
}
