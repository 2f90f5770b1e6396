/*
 * Pairs one page of app entries with the paging details for it.
 */
package com.valvolio.xtvmanager.model

data class Data(
    val data: List<AppInfo>,
    val paginator: Paginator
)
