/*
 * A WebViewClient holding a Config that can load a URL itself through OkHttp: it POSTs the
 * config's username and amount as form fields, sends its token as the Authorization header, and
 * wraps the reply as a WebResourceResponse. Both shouldInterceptRequest overrides hand every
 * request to the base WebViewClient.
 */
package np.com.geniussystems.flutter_gerp_plugin.utils

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import np.com.geniussystems.flutter_gerp_plugin.api.Config

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class CustomWebViewClient(val config: Config) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        return super.shouldInterceptRequest(view, url)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Blocks the calling thread until the reply arrives. Redirects are not followed, so a 3xx
     * reply comes back as it is. Any exception, such as a malformed URL or a network failure,
     * prints its stack trace and yields null.
     */
    private fun getNewResponse(url: String): WebResourceResponse? {
        return try {
            val client =
                OkHttpClient().newBuilder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build()

            val body: RequestBody = FormBody.Builder()
                .add("username", config.username)
                .add("amount", config.amount.toString())
                .build()

            // The URL is trimmed first, so leading or trailing spaces do not break parsing.
            val request: Request = Request.Builder()
                .url(url.trim())
                .addHeader("Authorization", config.token)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(body)
                .build()
            val response = client.newCall(
                request
            ).execute()
            // The MIME type is left null, and the body is passed on as a stream rather than read
            // into memory.
            WebResourceResponse(
                null,
                response.header("content-encoding", "utf-8"),
                response.body?.byteStream()
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    }

}
