/*
 * One store entry: appid keys download progress, and appico is fetched as the icon URL.
 */
package com.selvaza.mystore

data class AppInfo(
    val appid: String,
    val packname: String,
    val appico: String,
    val downurl: String,
    val apptitle: String
)
