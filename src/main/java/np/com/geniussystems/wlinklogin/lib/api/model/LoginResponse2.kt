/*
 * Maps the JSON array cell_number to a nullable list of strings.
 */
package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

data class LoginResponse2(
		@SerializedName("cell_number") val cellNumber: List<String>? = null
)
