/*
 * Describes paging state: current page, page size, and total records and pages.
 */
package com.valvolio.xtvmanager.model

data class Paginator(
    val currentPage: Int,
    val pageSize: Int,
    val totalRecord: Int,
    val totalPage: Int
)
