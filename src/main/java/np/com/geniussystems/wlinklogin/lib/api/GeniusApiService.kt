/*
 * Calls the subscriber client-token endpoint through the ApiBaseService client, passing an empty
 * token so no Authorization header is added.
 */
package np.com.geniussystems.wlinklogin.lib.api

import retrofit2.Response

import np.com.geniussystems.wlinklogin.lib.api.model.ClientTokenRequestBody
import np.com.geniussystems.wlinklogin.lib.api.model.ClientTokenResponse

class GeniusApiService(baseURL: String) : ApiBaseService(baseURL, "") {

    suspend fun clientTokenRequest(body: ClientTokenRequestBody): Response<ClientTokenResponse> {
        return getServiceInterface().clientToken(body)
    }
}
