/*
 * Payment outcomes, each carrying the text shown to the player; MainActivity shows no dialog when
 * the text is empty, as it is for Ignore.
 */
package jp.pelleria.billingrepo

enum class PostPaymentResult(val message: String) {
    Success("決済が完了しました"),
    Failed("購入の反映に時間がかかっております。\nアプリ・端末の再起動をお試し頂くことで、ご購入が反映されます。\nそれでも反映されない場合、正常にご購入頂けておりませんので再度ご確認をお願い致します。"),
    InProgress("購入処理中です"),
    Owned("商品を購入済みです"),
    UserCanceled("キャンセルしました"),
    Ignore(""),
    InvalidPayment("決済情報が不正です"),
    UnknownError("不明なエラーが発生しました");
}
