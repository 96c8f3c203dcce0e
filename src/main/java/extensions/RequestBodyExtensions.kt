package extensions

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** This text as a plain-text request body. */
fun String.toTextRequestBody(): RequestBody = toRequestBody("text/plain".toMediaTypeOrNull())
