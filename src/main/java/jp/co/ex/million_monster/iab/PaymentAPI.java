/*
 * Retrofit declaration of the form-encoded POST that submits a signed purchase and returns the
 * server's reply as an Observable.
 */
package jp.co.ex.million_monster.iab;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

import rx.Observable;

public interface PaymentAPI {
    @FormUrlEncoded
    @POST("submit/google-payment")
    Observable<PaymentResponse> save(
        @Header("Cookie") String token,
        @Field("signedData") String signedData,
        @Field("signature") String signature
    );
}
