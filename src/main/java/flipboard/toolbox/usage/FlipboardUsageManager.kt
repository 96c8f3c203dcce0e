package flipboard.toolbox.usage

import android.content.Context
import com.google.gson.Gson
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream

/**
 * The app's usage manager: events are sent as JSON to [usageUrl], and cached ones are read back
 * one JSON event a line.
 */
class FlipboardUsageManager(
    context: Context,
    httpClient: OkHttpClient,
    override val version: String,
    override val usageUrl: String,
    logToServer: (throwable: Throwable, message: String) -> Unit
) : UsageManager(context, httpClient, {}, logToServer) {

    private val gson = Gson()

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
