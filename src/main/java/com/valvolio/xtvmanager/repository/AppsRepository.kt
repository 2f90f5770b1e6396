/*
 * Fetches the app list from the server. The shared public request parameters become a JSON string,
 * are encoded with AesUtil, and go to a lazily built AppApi through the inherited request wrapper,
 * which returns an XResult.
 */
package com.valvolio.xtvmanager.repository

import android.util.Log
import com.pelraren.networklib.NetworkFactory
import com.pelraren.networklib.coroutine.XResult
import com.valvolio.xtvmanager.base.BaseRepository
import com.valvolio.xtvmanager.model.AppInfo
import com.valvolio.xtvmanager.network.AppApi
import com.valvolio.xtvmanager.network.HttpResult
import com.valvolio.xtvmanager.network.NetworkManager
import com.valvolio.xtvmanager.util.AesUtil
import com.valvolio.xtvmanager.util.Constant
import org.json.JSONObject

class AppsRepository : BaseRepository() {

    /**
     * Built on first use and then reused for this repository instance. Logging, the API interface
     * and the base URL all come from NetworkManager settings.
     */
    private val api: AppApi by lazy {
        NetworkFactory<AppApi>()
            .setLogLevel(NetworkManager.isOpenLog, NetworkManager.logLevel)
            .setupComplete()
            .setApi(AppApi::class.java)
            .setBaseUrl(NetworkManager.BASE_URL)
            .create()
    }

    suspend fun getAppList(): XResult<HttpResult<List<AppInfo>>> {
        val params = JSONObject(NetworkManager.getHttpPublicParams()).toString()
        val aesParams = AesUtil.AES_Encode(params)
        Log.d(Constant.TAG, "getAppList params: ${NetworkManager.getHttpPublicParams()}")
        Log.d(Constant.TAG, "getAppList aes.params: $aesParams")
        return request { api.getAppList(aesParams) }
    }
}
