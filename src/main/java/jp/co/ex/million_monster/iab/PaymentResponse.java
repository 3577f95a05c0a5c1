/*
 * Server reply parsed by Gson; Payment reads only its success flag.
 */
package jp.co.ex.million_monster.iab;

public class PaymentResponse {
    public String message;
    public String chargeId;
    public int err_code;
    public boolean success;

    public boolean isSuccess() {
        return success;
    }
}
