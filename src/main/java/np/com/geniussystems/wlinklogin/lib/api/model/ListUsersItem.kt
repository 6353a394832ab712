/*
 * Gson model for one user entry, where each annotation binds a snake_case JSON key such as
 * pay_plan to its camelCase property and absent keys leave null.
 */
package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

data class ListUsersItem(
        @SerializedName("account_type") val accountType: String? = null,
        @SerializedName("pay_plan") val payPlan: String? = null,
        @SerializedName("machine_name") val machineName: String? = null,
        @SerializedName("client_name") val clientName: String? = null,
        @SerializedName("email") val email: String? = null
)
