/*
 * Turns a brand-safety call into BrandSafetyKeys by executing it synchronously and parsing its
 * JSON body. A missing body or a null parse yields an empty BrandSafetyKeys.
 */
package flipboard.service

import flipboard.model.BrandSafetyKeys
import io.reactivex.rxjava3.functions.Function
import json.JsonUtil
import okhttp3.Call

class BrandSafetyKeysParser : Function<Call, BrandSafetyKeys> {
    override fun apply(call: Call): BrandSafetyKeys {
        val response = call.execute()
        return try {
            JsonUtil.fromJson(response.body?.string(), BrandSafetyKeys::class.java)
                ?: BrandSafetyKeys()
        } finally {
            // Runs even when parsing throws, so the response is always released.
            response.close()
        }
    }
}
