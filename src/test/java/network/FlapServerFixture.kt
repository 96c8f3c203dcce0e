package network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import config.AppConfigProvider
import config.DisplayConfigProvider
import config.FlapConfigProvider
import config.LocaleProvider
import flapserver.FlapServer
import json.JsonProvider
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit.serialization.asConverterFactory
import user.UserInfoProvider

/**
 * A running FlapServer with the app's FlapApi built against it (FlapNetworkModule and its
 * interceptor, as the app builds it), plus the raw calls tests use to seed and read the server.
 */
class FlapServerFixture {
    val server: FlapServer = FlapServer.start()
    private val http = OkHttpClient()

    fun stop() = server.stop()

    fun call(request: Request): JsonObject =
        http.newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }

    /** GETs [path] of the server; answers its JSON. */
    fun get(path: String): JsonObject = call(Request.Builder().url(server.baseUrl() + path).build())

    fun post(path: String, form: Map<String, String>): JsonObject {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        return call(Request.Builder().url(server.baseUrl() + path).post(body).build())
    }

    /** Signs a new user up; answers the user id. */
    fun signUp(email: String, name: String): String =
        post("/v1/flipboard/connect/0", mapOf("email" to email, "realName" to name, "password" to "pw123456"))["userid"].asString

    /** Seeds a topic with one item; answers the item's id. */
    fun seedItem(title: String, url: String): String =
        seedSection("flipboard/topic%2Fscience", """[{"title":"$title","sourceURL":"$url","type":"post"}]""")["ids"].asJsonArray[0].asString

    /**
     * Gives the server a section's content through its admin call: [json] is a list of items (put on
     * top), or an object with the section's title, feedType and items. Answers the server's JSON
     * (the new items' ids under "ids").
     */
    fun seedSection(sectionId: String, json: String): JsonObject = call(Request.Builder()
        .url(server.baseUrl() + "/test/sections?id=" + java.net.URLEncoder.encode(sectionId, "UTF-8"))
        .post(json.toRequestBody("application/json".toMediaType())).build())

    /** The items of a section's feed, without its metadata entries. */
    fun feed(uid: String, sectionId: String): List<JsonObject> {
        val feed = call(Request.Builder().url(server.baseUrl() + "/v1/users/updateFeed/$uid?nostream=1&sections=" +
            java.net.URLEncoder.encode(sectionId, "UTF-8")).post(FormBody.Builder().build()).build())
        return feed["stream"].asJsonArray.map { it.asJsonObject }.filter { it["type"].asString != "metadata" }
    }

    fun userInfo(uid: String): UserInfoProvider = object : UserInfoProvider {
        override val userId = uid
        override val tuuid = "tuuid-1"
        override val debugIdPrefix = "test"
    }

    fun api(user: UserInfoProvider): FlapApi {
        val module = FlapNetworkModule()
        val flapConfig = object : FlapConfigProvider {
            override val baseUrl = server.baseUrl()
            override val isJaegerDebugEnabled = false
        }
        val interceptor = module.createInterceptor(
            object : AppConfigProvider { override val appName = "flipboard" },
            object : DisplayConfigProvider {
                override val screenSize = "6.0"
                override val variant = "phone"
            },
            object : LocaleProvider {
                override val language = "en"
                override val localeCg = "en_US"
            },
            flapConfig,
            user,
        )
        val passThrough = Interceptor { chain -> chain.proceed(chain.request()) }
        val converter = JsonProvider.json().asConverterFactory("application/json".toMediaType())
        return module.createFlapApi(OkHttpClient(), flapConfig, interceptor, passThrough, setOf(converter))
    }
}

/**
 * Under Robolectric: runs the main looper (work posted back from other threads) until [done]
 * holds, at most [timeoutMs].
 */
fun idleMainUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}

/** Under Robolectric: the app's active network has internet (Robolectric starts it without). */
fun online() {
    val cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
