/*
 * Every read and write goes through one of two Gson instances that share one naming strategy.
 * String readers return null on empty text before calling Gson. Byte and stream readers wrap the
 * input in a UTF-8 reader that use closes afterwards. fromJsonStreaming hands the compact Gson to
 * a JsonStream, which pulls one value at a time from a single lenient JsonReader. The top-level
 * functions at the end only forward to JsonUtil.
 */
package json

import com.google.gson.FieldNamingPolicy
import com.google.gson.FieldNamingStrategy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Field
import java.lang.reflect.Type
import od.JsonName

/**
 * JSON reading and writing for the app's models, backed by Gson. Field names are the JSON keys
 * unless a field carries [JsonName]; transient and static fields are skipped. Parse methods return
 * null for null or empty input.
 */
object JsonUtil {

    /**
     * A field named imageUrl with no JsonName annotation keys as "imageUrl" exactly, since
     * IDENTITY leaves the Java name unchanged.
     */
    private val namingStrategy = FieldNamingStrategy { field: Field ->
        field.getAnnotation(JsonName::class.java)?.value ?: FieldNamingPolicy.IDENTITY.translateName(field)
    }

    /**
     * Lenient reading accepts relaxed JSON such as unquoted names or single-quoted strings.
     */
    private val gson: Gson = GsonBuilder()
        .setFieldNamingStrategy(namingStrategy)
        .setLenient()
        .create()

    /**
     * Pretty output shares the naming strategy, so its keys match gson's; it is only used for
     * writing.
     */
    private val prettyGson: Gson = GsonBuilder()
        .setFieldNamingStrategy(namingStrategy)
        .setPrettyPrinting()
        .create()

    /**
     * FlapRetrofit hands this instance to Retrofit's Gson converter, so network models follow the
     * same key naming.
     */
    @JvmStatic
    fun gson(): Gson = gson

    /**
     * Gson writes a null value as the text "null".
     */
    @JvmStatic
    fun <T> toJson(value: T): String = gson.toJson(value)

    @JvmStatic
    fun toJsonString(value: Any?): String = gson.toJson(value)

    @JvmStatic
    fun toPrettyJson(value: Any?): String = prettyGson.toJson(value)

    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T? =
        if (json.isNullOrEmpty()) null else gson.fromJson(json, clazz)

    @JvmStatic
    fun <T> fromJson(json: ByteArray?, clazz: Class<T>): T? = fromBytes(json, clazz)

    @JvmStatic
    fun <T> fromJson(json: String?, typeToken: TypeToken<T>): T? =
        if (json.isNullOrEmpty()) null else gson.fromJson<T>(json, typeToken.type)

    @JvmStatic
    fun <T> fromJsonType(json: String?, typeToken: TypeToken<T>): T? = fromJson(json, typeToken)

    /**
     * A null stream gives null; otherwise the stream is closed after one value is read.
     */
    @JvmStatic
    fun <T> fromJsonType(json: InputStream?, typeToken: TypeToken<T>): T? =
        json?.let { stream -> InputStreamReader(stream, Charsets.UTF_8).use { gson.fromJson<T>(it, typeToken.type) } }

    @JvmStatic
    fun <T> fromBytes(json: ByteArray?, clazz: Class<T>): T? =
        if (json == null || json.isEmpty()) null
        else InputStreamReader(ByteArrayInputStream(json), Charsets.UTF_8).use { gson.fromJson(it, clazz) }

    @JvmStatic
    fun <T> parse(json: ByteArray?, clazz: Class<T>): T? = fromBytes(json, clazz)

    @JvmStatic
    fun <T> parse(json: String?, clazz: Class<T>): T? = fromJson(json, clazz)

    @JvmStatic
    fun <T> parseString(json: String?, clazz: Class<T>): T? = fromJson(json, clazz)

    /**
     * The caller casts the result to the type it asked for.
     */
    @JvmStatic
    fun parseBytes(json: ByteArray?, type: Type): Any? =
        if (json == null || json.isEmpty()) null
        else InputStreamReader(ByteArrayInputStream(json), Charsets.UTF_8).use { gson.fromJson<Any?>(it, type) }

    /**
     * Closes the passed stream once the value is read.
     */
    @JvmStatic
    fun parseStream(stream: InputStream, type: Type): Any? =
        InputStreamReader(stream, Charsets.UTF_8).use { gson.fromJson<Any?>(it, type) }

    /** Null when the file doesn't exist or is empty. */
    @JvmStatic
    fun <T> parseFile(file: File, clazz: Class<T>): T? =
        if (!file.exists()) null else fromBytes(file.readBytes(), clazz)

    @JvmStatic
    fun writeFile(value: Any?, file: File) {
        // Overwrites the file with compact JSON; a null value writes "null".
        file.writeText(gson.toJson(value), Charsets.UTF_8)
    }

    /**
     * Reads a stream of JSON values one after another (a JSON array's elements, or values written
     * back to back), each decoded as [clazz].
     */
    @JvmStatic
    fun <T> fromJsonStreaming(stream: InputStream, clazz: Class<T>): JsonStream<T> = JsonStream(stream, clazz, gson)
}

/**
 * The values of a JSON stream, read lazily. [close] releases the stream; reading to the end closes
 * it too.
 */
class JsonStream<T> internal constructor(
    stream: InputStream,
    private val clazz: Class<T>,
    private val gson: Gson,
) : Iterator<T>, java.io.Closeable {
    /**
     * Leniency lets the reader accept several top-level values in a row, which the back-to-back
     * form needs.
     */
    private val reader = JsonReader(InputStreamReader(stream, Charsets.UTF_8)).apply { isLenient = true }
    /**
     * Set by the first hasNext, which alone checks for a leading array.
     */
    private var opened = false
    private var inArray = false
    private var closed = false

    /**
     * Safe to call repeatedly: after the first call it only peeks, and peek consumes nothing.
     */
    override fun hasNext(): Boolean {
        if (closed) return false
        if (!opened) {
            opened = true
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                inArray = true
            }
        }
        val next = reader.peek()
        // For "[1,2]" this stops at the closing bracket after two values, and anything after that
        // array is never read; for "{}{}" it stops at the end of input after two objects.
        if (next == JsonToken.END_DOCUMENT || (inArray && next == JsonToken.END_ARRAY)) {
            close()
            return false
        }
        return true
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        // Decodes one complete value from the shared reader and advances it past that value.
        return gson.fromJson(reader, clazz)
    }

    /**
     * Idempotent; closing the JsonReader also closes the stream it wraps.
     */
    override fun close() {
        if (!closed) {
            closed = true
            reader.close()
        }
    }
}

/** Reads every remaining value of the stream into a list. */
fun <T> JsonStream<T>.readAll(): List<T> = use { stream -> stream.asSequence().toList() }

/**
 * Works on a null receiver, giving "null".
 */
fun Any?.toJson(): String = JsonUtil.toJson(this)

fun Any?.toPrettyJson(): String = JsonUtil.toPrettyJson(this)

fun <T> fromJson(json: String?, clazz: Class<T>): T? = JsonUtil.fromJson(json, clazz)

/**
 * Same empty-input rule as parseBytes: null or empty bytes give null.
 */
fun parseJson(json: ByteArray?, type: Type): Any? = JsonUtil.parseBytes(json, type)

fun readJson(stream: InputStream, type: Type): Any? = JsonUtil.parseStream(stream, type)

/**
 * Replaces the file's contents.
 */
fun writeJson(value: Any?, file: File) = JsonUtil.writeFile(value, file)
