/*
 * Declares the payment call as a form-encoded POST with amount and username fields, whose reply
 * arrives once as a String.
 */
package np.com.geniussystems.flutter_gerp_plugin.network

import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface IPaymentApiService {
    @FormUrlEncoded
    @POST("genius/payment/")
    fun payment(
        @Field("amount") amount: Int,
        @Field("username") username: String,
    ): Single<String>
}
