/*
 * Holds a token reply parsed by Gson, mapping snake_case JSON keys such as access_token and
 * expires_in to camelCase fields.
 */
package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field is nullable with a null default, so a key missing from the JSON stays null.
 */
data class ClientTokenResponse(
        @SerializedName("access_token") val accessToken: String? = null,
        @SerializedName("refresh_token") val refreshToken: String? = null,
        @SerializedName("token_type") val tokenType: String? = null,
        @SerializedName("expires_in") val expiresIn: Int? = null,
        @SerializedName("code") val code: Int? = null,
        @SerializedName("error") val error: Boolean? = null,
        @SerializedName("response") val response: String? = null
) : Serializable
