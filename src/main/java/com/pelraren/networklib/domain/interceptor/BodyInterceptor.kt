/*
 * OkHttp interceptor that adds a fixed map of parameters to each request before passing it on down
 * the chain. GET requests and every method other than POST get the parameters as query parameters,
 * which replace any existing query parameters of the same name. POST requests with a form body get
 * them as form fields instead, and original fields with the same names are dropped. Null values
 * are sent as empty strings. The URL is rebuilt from its own scheme and host, so apart from the
 * query it stays the same.
 */
package com.pelraren.networklib.domain.interceptor

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class BodyInterceptor(private val params: Map<String, String?>) : Interceptor {

    companion object {
        private const val TAG = "BodyInterceptor"
    }



    override fun intercept(chain: Interceptor.Chain): Response {
        val response = when (chain.request().method()) {
            "POST" -> {
                bodyPOST(chain)
            }

            "GET" -> {
                bodyGET(chain)
            }
            else -> {
                bodyOther(chain)
            }
        }
        return response ?: chain.proceed(chain.request())
    }

    private fun bodyGET(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()

        val builder = request.url().newBuilder().scheme(request.url().scheme()).host(request.url().host())
        params.forEach {
            // Removing before adding leaves each key once: with ?page=1 and params page=2, the URL
            // ends up with only page=2, not both values.
            builder.removeAllQueryParameters(it.key).addQueryParameter(it.key, it.value ?: "")
        }
        return chain.proceed(request.newBuilder().method(request.method(), request.body()).url(builder.build()).build())
    }

    private fun bodyPOST(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        val builder = request.url().newBuilder().scheme(request.url().scheme()).host(request.url().host())
        return if (request.body() is FormBody) {
            val formBuilder: FormBody.Builder = FormBody.Builder()
            //参数处理，使用新参数替换
            val body: FormBody = request.body() as FormBody
            // Original fields come first, in their original order, and the injected params are
            // appended after them.
            for (p in 0 until body.size()) {
                // Skipping names that are in params keeps each key to a single field, carrying the
                // value from params.
                if (params.keys.contains(body.name(p))) {
                    continue
                }
                formBuilder.add(body.name(p), body.value(p))
            }
            params.forEach {
                formBuilder.add(it.key, it.value ?: "")
            }
            val formBody: FormBody = formBuilder.build()

            //url 处理
            chain.proceed(request.newBuilder().method(request.method(), formBody).url(builder.build()).build())
        } else {
            // Non-form bodies, such as JSON, are sent unchanged, and in this branch the params are
            // added neither to the body nor to the URL.
            chain.proceed(request.newBuilder().method(request.method(), request.body()).url(builder.build()).build())
        }
    }

    /**
     * This path applies the same query-parameter injection as bodyGET, here to PUT, DELETE and any
     * other method that is not POST.
     */
    private fun bodyOther(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()

        val builder = request.url().newBuilder().scheme(request.url().scheme()).host(request.url().host())
        params.forEach {
            builder.removeAllQueryParameters(it.key).addQueryParameter(it.key, it.value ?: "")
        }
        return chain.proceed(request.newBuilder().method(request.method(), request.body()).url(builder.build()).build())
    }





}
