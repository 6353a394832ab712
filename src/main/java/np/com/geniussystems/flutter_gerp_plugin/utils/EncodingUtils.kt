package android.src.main.java.np.com.geniussystems.flutter_gerp_plugin.utils

import java.nio.charset.Charset

object EncodingUtils {
    /**
     * The bytes of data in the named charset, or in the default charset when that name is not a
     * charset (such as "BASE64").
     */
    fun getBytes(data: String, charset: String): ByteArray {
        return try {
            data.toByteArray(Charset.forName(charset))
        } catch (e: IllegalArgumentException) {
            data.toByteArray()
        }
    }
}
