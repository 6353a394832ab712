/*
 * Gson request body that sends clientToken under the JSON key client_token, while username keeps
 * its own name.
 */
package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

data class ClientTokenRequestBody(
        @SerializedName("client_token") val clientToken: String? = null,
        val username: String? = null
)
