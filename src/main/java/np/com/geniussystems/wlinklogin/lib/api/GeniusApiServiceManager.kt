/*
 * Forwards client-token requests to GeniusApiService and returns the Retrofit Response unchanged,
 * so callers check status and body.
 */
package np.com.geniussystems.wlinklogin.lib.api

import retrofit2.Response

import np.com.geniussystems.wlinklogin.lib.api.model.ClientTokenRequestBody
import np.com.geniussystems.wlinklogin.lib.api.model.ClientTokenResponse

class GeniusApiServiceManager(private val apiService: GeniusApiService) {

    suspend fun requestClientToken(
        body: ClientTokenRequestBody
    ): Response<ClientTokenResponse> = apiService.clientTokenRequest(body)
}
