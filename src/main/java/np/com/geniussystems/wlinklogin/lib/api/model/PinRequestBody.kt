package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

/**
 * Body of the register call that asks the server to send a code to cellNumber.
 */
data class PinRequestBody(
        @SerializedName("cell_number") val cellNumber: String,
        @SerializedName("client_type") val clientType: String,
        @SerializedName("service") val service: String,
        @SerializedName("platform") val platform: String,
        @SerializedName("language") val language: String
)
