/*
 * Reply envelope of the register call: a status code, an error flag and the server's message.
 */
package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

data class PinRequestResponse(
        @SerializedName("code") val code: Int? = null,
        @SerializedName("error") val error: Boolean? = null,
        @SerializedName("message") val message: String? = null
)
