/*
 * Supplies the app store list to the UI in two ways and filters the installed app list.
 * appListData loads through AppsRepository once it gets an active observer. resetRequestAppList
 * instead sends a Fuel HTTP request whose query carries AES-encrypted device parameters from
 * getAesStr, then posts to appListDataMu and the inherited exception. Both paths pass results
 * through ApkUtil.checkApkFile and turn failures into an empty list. getInstalledAppList is
 * separate and synchronous.
 */
package com.valvolio.xtvmanager.viewmodel

import android.os.Build
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData

import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelraren.base.utils.KLog
import com.pelraren.networklib.coroutine.XResult
import com.valvolio.xtvmanager.BuildConfig
import com.valvolio.xtvmanager.base.BaseViewModel
import com.valvolio.xtvmanager.model.AppInfo
import com.valvolio.xtvmanager.model.Data
import com.valvolio.xtvmanager.model.Params
import com.valvolio.xtvmanager.network.HttpResult
import com.valvolio.xtvmanager.network.NetworkManager
import com.valvolio.xtvmanager.repository.AppsRepository
import com.valvolio.xtvmanager.util.AesUtil
import com.valvolio.xtvmanager.util.ApkUtil
import com.valvolio.xtvmanager.util.Constant

import java.io.Reader
import java.net.URLEncoder

class AppsViewModel : BaseViewModel() {
    private val repository = AppsRepository()
    /**
     * The block runs when an observer first becomes active; a null result from checkApkFile
     * becomes an empty list.
     */
    val appListData: LiveData<List<AppInfo>> = liveData {
        when (val result = repository.getAppList()) {
            is XResult.Success -> {
                val apps = result.data.data
                val resultData = ApkUtil.checkApkFile(apps)
                emit(resultData ?: emptyList())
            }
            is XResult.Error -> {
                KLog.d("error:${result.throwable}")
                // Errors are only logged and turned into an empty list, so observers of
                // appListData cannot tell a failure from no apps.
                emit(mutableListOf())
            }
        }
    }

    val appListDataMu: MutableLiveData<List<AppInfo>> = MutableLiveData()

    suspend fun resetRequestAppList() {
        Log.d(Constant.TAG,"resetRequestAppList debug:${BuildConfig.DEBUG}")
        // basePath is set on the shared Fuel instance, so it also applies to every other relative
        // Fuel request in the process.
        val fuel = FuelManager.instance
        fuel.basePath = NetworkManager.NEW_BASE_URL
        KLog.d("basePath:${fuel.basePath}")
        //适用于Fuel需要设置basePath的情况
        "/bff/appStore/v1/getAppList?params=${getAesStr()}"
            .httpPost()
            .response(object : ResponseDeserializable<HttpResult<Data>> {
                // The anonymous TypeToken keeps the generic Data type of HttpResult, which Gson
                // cannot recover from the class alone.
                override fun deserialize(reader: Reader): HttpResult<Data> {
                    return Gson().fromJson(
                        reader,
                        object : TypeToken<HttpResult<Data>>() {}.type
                    )
                }
            }) { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        // The callback runs after the request completes, so appListDataMu can
                        // change after resetRequestAppList has already returned.
                        val httpResult = result.value
                        KLog.d("getNewAppList data:${httpResult.data}")
                        // httpResult.data may be null. In that case null is passed to checkApkFile.
                        appListDataMu.postValue(ApkUtil.checkApkFile(httpResult.data?.data))
                    }
                    is Result.Failure -> {
                        val error = result.error
                        KLog.d("getNewAppList error:$error")
                        // On failure, observers first get an empty list and then the error on
                        // exception.
                        appListDataMu.postValue(emptyList())
                        exception.postValue(error)
                    }
                }
            }
     }

    /**
     * 返回加密的字符串
     */
    private fun getAesStr(): String {
        // Apart from Build.PRODUCT and Build.VERSION.INCREMENTAL every field is fixed, so requests
        // from different devices differ only in those values.
        val params =
            Params(
                "02:00:00:00:00:00",
                20230402,
                Build.PRODUCT,
                Build.PRODUCT,
                Build.VERSION.INCREMENTAL,
                listOf("atv"),
                "en",
                3,
                1
            )
        val jsonStr = Gson().toJson(params)
        KLog.d("getNewAppList jsonStr:$jsonStr")
        // The ciphertext is URL-encoded because it goes directly into the query string of the
        // request path.
        val encodedParams = URLEncoder.encode(AesUtil.AES_Encode(jsonStr))
        KLog.d("getNewAppList encodedParams:$encodedParams")
        return encodedParams
    }

    /**
     * Returns a new list on each call. A null or empty removal list filters nothing; otherwise
     * every app whose packageName is in it is dropped. For example, removing [com.a] from com.a
     * and com.b leaves com.b.
     */
    fun getInstalledAppList(removeAppsPackageList:List<String>?=null): List<AppInfo> {
        val newList = mutableListOf<AppInfo>()
        newList.addAll(ApkUtil.getAppInfoList())

        if (removeAppsPackageList?.isNotEmpty() == true) {
            val iterator = newList.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (removeAppsPackageList.contains(item.packageName)) {
                    iterator.remove()
                }
            }
        }
        return newList
    }

}
