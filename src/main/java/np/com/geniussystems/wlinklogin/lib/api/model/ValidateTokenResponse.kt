package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

/**
 * Same code, response, error envelope as LoginResponse.
 */
data class ValidateTokenResponse(
        @SerializedName("code") val code: Int? = null,
        @SerializedName("response") val response: Response? = null,
        @SerializedName("error") val error: Boolean? = null
)
