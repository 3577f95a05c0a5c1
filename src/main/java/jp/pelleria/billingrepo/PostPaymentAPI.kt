/*
 * Retrofit form POST that uploads a purchase's signed data, its signature and the bonus id, sends
 * the session as a Cookie header, and delivers the response as an Observable.
 */
package jp.pelleria.billingrepo

import jp.co.ex.million_monster.iab.PaymentResponse

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

import rx.Observable

interface PostPaymentAPI {
    @FormUrlEncoded
    @POST("submit/google-payment")
    fun save(
            @Header("Cookie") token: String,
            @Field("signedData") signedData: String,
            @Field("signature") signature: String,
            @Field("bonusId") bonusId: Int
    ): Observable<PaymentResponse>
}
