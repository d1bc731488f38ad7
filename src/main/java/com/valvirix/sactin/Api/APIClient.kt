package com.valvirix.sactin.Api

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.valvirix.sactin.BuildConfig
import com.valvirix.sactin.Common.SharedPrefManager

import java.io.File
import java.io.IOException

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit clients for the school server and holds the server and upload bucket
 * settings. Each setting can be overridden by a system property (e.g. "sactin.base_url"), so a
 * run can point the app at another server; they are read on every use.
 */
object APIClient {

    private const val CACHE_SIZE: Long = 10 * 1024 * 1024

    /** Server root, always ending in "/", so server-relative paths can be appended to it. */
    val BASE_URL: String
        get() = withSlash(System.getProperty("sactin.base_url") ?: BuildConfig.BASE_URL)

    val accesskey: String
        get() = System.getProperty("sactin.s3_access_key") ?: ""

    val secretkey: String
        get() = System.getProperty("sactin.s3_secret_key") ?: ""

    /** Storage endpoint, ending in "/"; the server itself unless set. */
    val spaceregion_endpoint: String
        get() = withSlash(System.getProperty("sactin.s3_endpoint") ?: BASE_URL)

    val FILE_UPLOAD_BUCKET_NAME: String
        get() = System.getProperty("sactin.s3_bucket") ?: "uploads"

    /** Public URL prefix of an uploaded key: FILE_UPLOAD_BUCKET + key opens the file. */
    val FILE_UPLOAD_BUCKET: String
        get() = spaceregion_endpoint + FILE_UPLOAD_BUCKET_NAME + "/"

    fun getInstance(): APIClient? = this

    fun getClient(context: Context): Retrofit = build(httpClient(context).build())

    /**
     * Like getClient, but every response is kept in an HTTP cache under context.cacheDir, and when
     * the network fails the last stored copy of the same request is served instead.
     */
    fun getCacheClient(context: Context): Retrofit? {
        val client = httpClient(context)
            .cache(Cache(File(context.cacheDir, "http_cache"), CACHE_SIZE))
            .addNetworkInterceptor { chain ->
                // The server sends no caching headers; max-age=0 makes each response storable
                // while still asking the server every time the network is there.
                chain.proceed(chain.request()).newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control", "public, max-age=0")
                    .build()
            }
            .addInterceptor { chain ->
                try {
                    chain.proceed(chain.request())
                } catch (e: IOException) {
                    val cached = chain.proceed(
                        chain.request().newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()
                    )
                    // Nothing stored: the network failure stands.
                    if (!cached.isSuccessful) {
                        cached.close()
                        throw e
                    }
                    cached
                }
            }
            .build()
        return build(client)
    }

    /** Adds "Authorization: Bearer <token>" of the signed-in user to each request. */
    private fun httpClient(context: Context): OkHttpClient.Builder {
        val prefManager = SharedPrefManager.getInstance(context)
        return OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("Authorization", "Bearer " + prefManager.user.token)
                    .build()
            )
        }
    }

    private fun build(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        // Answers reach the callbacks on the main thread, where they touch views.
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private fun withSlash(url: String): String = if (url.endsWith("/")) url else "$url/"
}
