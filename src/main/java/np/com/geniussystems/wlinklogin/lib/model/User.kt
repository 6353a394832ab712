/*
 * Describes one entry of the token's user_list array; Gson fills each field from the JSON key in
 * its @SerializedName and leaves it null when that key is missing.
 */
package np.com.geniussystems.wlinklogin.lib.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class User {

    @SerializedName("machine_name")
    @Expose
    var machineName: String? = null
    @SerializedName("client_name")
    @Expose
    var clientName: String? = null
    @SerializedName("email")
    @Expose
    var email: String? = null
    @SerializedName("account_type")
    @Expose
    var accountType: String? = null
    @SerializedName("pay_plan")
    @Expose
    var payPlan: String? = null

}
