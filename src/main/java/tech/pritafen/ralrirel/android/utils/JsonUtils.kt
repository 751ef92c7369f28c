/*
 * One shared default Gson used for the SDK's JSON, plus a helper that turns an object into a
 * JsonObject tree.
 */
package tech.pritafen.ralrirel.android.utils

import com.google.gson.Gson
import com.google.gson.JsonObject

object JsonUtils {
    val baseGson: Gson = Gson()
}

object JsonConverter {
    /**
     * Throws when the value serializes to something other than an object, such as a string.
     */
    fun toJsonObject(value: Any): JsonObject = JsonUtils.baseGson.toJsonTree(value).asJsonObject
}
