/*
 * Bundles device details, language and feature list with the page number and page size being asked
 * for.
 */
package com.valvolio.xtvmanager.model

data class Params(
    val deviceMac: String,
    val versionCode: Int,
    val pelrarenDeviceName: String,
    val gimiDevice: String,
    val systemVersion: String,
    val feature: List<String>,
    val language: String,
    val pageSize: Int,
    val currentPage: Int
)
