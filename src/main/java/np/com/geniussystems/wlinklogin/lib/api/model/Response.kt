package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

/**
 * The token of a successful login or validation.
 */
data class Response(
        @SerializedName("token") val token: String? = null
)
