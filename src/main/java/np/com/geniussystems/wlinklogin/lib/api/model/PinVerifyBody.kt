package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

/**
 * Body of the login call: the code the server sent to cellNumber.
 */
data class PinVerifyBody(
        @SerializedName("cell_number") val cellNumber: String,
        @SerializedName("code") val code: String
)
