/*
 * Retrofit endpoint that posts one form field named params and suspends until a wrapped AppInfo
 * list comes back.
 */
package com.valvolio.xtvmanager.network

import com.valvolio.xtvmanager.model.AppInfo
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AppApi {
    @FormUrlEncoded
    @POST("api/apk/list")
    suspend fun getAppList(@Field("params") params: String): HttpResult<List<AppInfo>>
}
