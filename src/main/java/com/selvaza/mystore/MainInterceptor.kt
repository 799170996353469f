/*
 * OkHttp interceptor that sets each request's User-Agent to activity.getCustomUserAgent(),
 * replacing any earlier value, then passes the request on.
 */
package com.selvaza.mystore

import okhttp3.Interceptor
import okhttp3.Response

class MainInterceptor(private val activity: MainActivity) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().header("User-Agent", activity.getCustomUserAgent()).build()
        return chain.proceed(request)
    }
}
