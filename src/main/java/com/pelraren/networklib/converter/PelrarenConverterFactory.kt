/*
 * Retrofit converter factory that handles only HttpResult response types. The body is read once,
 * its code is checked through ConverterResult, and then Gson either parses the full JSON into the
 * requested type or a Throwable is thrown whose message is an HttpResult with that code and msg
 * serialized as JSON. Any other type gets null, so Retrofit tries the next factory.
 */
package com.pelraren.networklib.converter

import android.util.Log
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.pelraren.networklib.entity.ConverterResult
import com.pelraren.networklib.entity.HttpResult
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

class PelrarenConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        // A new Gson instance is created on every converter lookup.
        val gson = Gson()
        val typeAdapter = gson.getAdapter(TypeToken.get(type))
        val rawType = TypeToken.get(type).rawType

        // Compares erased classes, so HttpResult<User> matches because its raw type is HttpResult.
        if (rawType == HttpResult::class.java) return GsonResponseBodyConverter(gson, typeAdapter)

        Log.d(TAG, "convert: type is not HttpResult")
        return null
    }

    class GsonResponseBodyConverter<T>(
        private val gson: Gson,
        private val adapter: TypeAdapter<T>
    ) : Converter<ResponseBody, T> {

        override fun convert(value: ResponseBody): T? {
            // string() consumes the body, so the same text is parsed twice below instead of
            // reading the stream again.
            val jsonString = value.string()
            val converterResult = gson.fromJson(
                jsonString,
                ConverterResult::class.java
            )
            // Only code 200 counts as success; code 401, for example, throws with 401 and its msg
            // in the message.
            return if (converterResult.code == 200) adapter.fromJson(jsonString)
            else {
                throw Throwable(
                    gson.toJson(HttpResult<T>().apply {
                        code = converterResult.code
                        msg = converterResult.msg
                    })
                )
            }
        }
    }

    companion object {
        private const val TAG = "PelrarenConverter"
        fun create(): PelrarenConverterFactory {
            return PelrarenConverterFactory()
        }
    }
}
