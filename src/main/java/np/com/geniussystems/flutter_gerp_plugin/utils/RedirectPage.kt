package np.com.geniussystems.flutter_gerp_plugin.utils

import android.webkit.WebResourceResponse

import okhttp3.Response

/**
 * The WebView follows no redirect handed back from shouldInterceptRequest, so a redirect reply goes
 * on as a page that refreshes to its target. Null when the reply is no redirect.
 */
fun redirectPage(response: Response?): WebResourceResponse? {
    val target = response?.takeIf { it.isRedirect }?.header("Location")?.let { response.request.url.resolve(it) }
        ?: return null
    response.close()
    return WebResourceResponse("text/html", "utf-8", "<meta http-equiv=\"refresh\" content=\"0; url=$target\">".byteInputStream())
}
