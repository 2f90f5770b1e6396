/*
 * Looks up resource ids by name among drawables, strings and raw files. It also picks a raw config
 * resource for a module by trying product-specific names before generic ones. The helpers return a
 * non-positive id when nothing is found, and getConfigRes relies on that to fall back.
 */
package com.pelraren.base.utils

import android.content.Context
import android.text.TextUtils

object IdentifierUtils {

    private const val RES_ID_ERROR = 0

    fun getIdentifierDrawable(context: Context? = SystemUtils.getContext(), nameId: String?): Int {
        // An empty name or a null context gives -1; a name that does not exist makes getIdentifier
        // return 0.
        return if (TextUtils.isEmpty(nameId) || context == null) {
            -1
        } else {
            context.resources?.getIdentifier(
                nameId,
                "drawable",
                context.packageName
            ) ?: -1
        }
    }

    fun getIdentifierString(context: Context? = SystemUtils.getContext(), nameId: String?): Int {
        return if (TextUtils.isEmpty(nameId) || context == null) {
            -1
        } else {
            context.resources?.getIdentifier(
                nameId,
                "string",
                context.packageName
            ) ?: -1
        }
    }

    fun getIdentifierRaw(context: Context? = SystemUtils.getContext(), nameId: String?): Int {
        // An empty name gives RES_ID_ERROR, which is 0, while a null context or null resources
        // gives -1.
        return if (TextUtils.isEmpty(nameId)) {
            RES_ID_ERROR
        } else {
            SystemUtils.getContext()?.resources?.getIdentifier(
                nameId,
                "raw", context?.packageName
            ) ?: -1
        }
    }

    /**
     * Tries names from most to least specific. For module "m", device "d" and product "p", it
     * checks m_d_p, then m_d, then m, and stops at the first id above 0. The test id <= 0 treats
     * both 0 and -1 as not found.
     */
    fun getConfigRes(moduleName: String): Int {
        KLog.d(moduleName + "===start")
        var id: Int
        val productDevice: String = SystemUtils.getProductDevice()
        // 1、获取项目+api
        id = getIdentifierRaw(nameId = "${moduleName}_${productDevice}_${SystemUtils.getProductName()}")
        // 2、没有相关项目，使用默认+api
        if (id <= 0) {
            id = getIdentifierRaw(nameId = "${moduleName}_$productDevice")
            // 3、没有api，使用默认配置
            if (id <= 0) {
                id = getIdentifierRaw(nameId = moduleName)
            }
        }
        KLog.d(moduleName + "===end")
        return id
    }

}
