/*
 * Error reply with a numeric code, a string response and an error flag, parsed by Gson and
 * Java-Serializable.
 */
package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LoginErrorResponse(
    @SerializedName("code") val code: Int? = null,
    @SerializedName("response") val response: String? = null,
    @SerializedName("error") val error: Boolean? = null
) : Serializable
