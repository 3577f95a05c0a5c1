/*
 * Wraps an in-app billing helper so an Activity can buy the products listed in SKU, and has each
 * purchase checked by the game server before it is consumed. Creating the object starts helper
 * setup. When setup succeeds, it queries owned items and sends any it finds to the server again. A
 * buy request launches the purchase flow, and the Activity must pass its results into
 * handleActivityResult. A successful purchase is posted with the app token, consumed only when the
 * server reports success, and its outcome goes to the ResultListener.
 */
package jp.co.ex.million_monster.iab;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import jp.co.ex.million_monster.support.EventTracker;
import jp.co.ex.million_monster.support.constant;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;
import retrofit2.RxJavaCallAdapterFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Payment {

	private static final String base64EncodedPublicKey =
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAk/PXASGNLv55bvQK+LLPZ4QtMzPEDS5xcqN5EvNXxQgS4Ci15jngMfAM2pa46gv5SPNZ/85rFPFqZ7Sig9XsCBKSjxaijEH0vhY+F7EDsjWS9ATOaOv3ml266pr2gZbKPrifiwEQ6fWVAwtCf6nCX/76HC9fWK0BG5/8RZVH3YdWJjpdceovC6mEijE67dNAMgrLCPaS29rzIzVEw2mFLZBmxlYfN9dmWDaJyojiObto6y68iFdRDV2IjYBhlytss09K0id7U7UAGSSP+K3OCY382goiasN1yHuQTSo35T+17NKqcpPYKDhQPbBdG7k22DHXnurmfCxsdvUGunb+lwIDAQAB";

	private static final int RequestCode = 20001;

	private Activity mActivity;
	private IabHelper mHelper;
	private ResultListener mResultListener;

	/**
	 * SKU of the purchase being handled. A buy request or the inventory scan sets it, and the
	 * server reply handler reads it for the tracking event.
	 */
	private SKU mProcessingSKU;
	/**
	 * Sent as the appToken cookie; while it is null, sendPurchaseData sends nothing.
	 */
	private String mAppToken;

	public static Payment create(Activity activity, String apptoken) {
		return new Payment(activity, apptoken);
	}

	/**
	 * Nulls the helper so that later callbacks, which check mHelper, stop early, and
	 * handleActivityResult returns false.
	 */
	public void dispose() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	public void setResultListener(ResultListener resultListener) {
		mResultListener = resultListener;
	}

	/**
	 * Replaces the stored app token with the given one. If the helper is busy, the listener gets
	 * InProgress and nothing launches. Otherwise SKU.number maps the number, throwing
	 * IllegalArgumentException for an unknown one, and the flow starts with an empty payload.
	 */
	public void onBuyButtonClicked(String productNumber, String token) {

		mAppToken = token;

		if (mHelper.isAsyncInProgress()) {
			if (mResultListener != null) {
				mResultListener.onPaymentFinished(Result.InProgress);
			}
		} else {
			mProcessingSKU = SKU.number(productNumber);

			Log.d("IAB", "購入処理を開始. SKU: " + mProcessingSKU.toString());
			// InAppBillingを行う商品のproductId
			String productId = mProcessingSKU.toString();

			// InAppBillingスタート：第三引数はRequestCodeといって、なんでも良い
			mHelper.launchPurchaseFlow(mActivity, productId, RequestCode, mPurchaseFinishedListener, "");
		}
	}

	// Activityから呼ぶ
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false once disposed; otherwise returns what the helper returns for this result.
		return (mHelper == null) ? false : mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	private Payment(Activity activity, String token) {
		mActivity = activity;
		mAppToken = token;
		mHelper = new IabHelper(activity, base64EncodedPublicKey);
		// Setup runs asynchronously. The owned-items query starts only on success, and the null
		// check covers dispose being called before setup finishes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("IAB", "セットアップ完了");
				if (!result.isSuccess()) {
					Log.d("IAB", "セットアップ失敗");
				} else {
					if (mHelper != null)
						mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	// 購入済みのアイテム一覧取得完了
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Log.d("IAB", "購入済みアイテムの取得完了");

			// Is it a failure?
			if (mHelper == null) {
				return;
			}
			if (result.isFailure()) {
				return;
			}

			// Each SKU still owned in the inventory is submitted again, with mProcessingSKU set to
			// it first.
			for (SKU sku : SKU.values()) {
				Purchase purchase = inv.getPurchase(sku.toString());
				if (purchase != null) {
					Log.d("IAB", "購入済みの商品がありました。" + sku.id);
					mProcessingSKU = sku;
					sendPurchaseData(purchase);
				}
			}

			// Cleared once every owned item has been submitted.
			mProcessingSKU = null;
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// Callbacks that arrive after dispose are ignored.
			if (mHelper != null) {
				if (result.isFailure()) {
					Log.d("IAB", "購入失敗");
					if (mResultListener != null) {
						// A user cancel maps to Ignore, whose message is empty; an already owned
						// item maps to Owned; every other failure maps to UnknownError.
						mResultListener.onPaymentFinished(Result.fromIabResult(result));
					}
				} else {
					Log.d("IAB", "購入成功");
					// The purchase is submitted only when its SKU id matches the product
					// requested; otherwise nothing is reported.
					if (purchase.getSku().equals(mProcessingSKU.toString())) {
						Log.d("IAB", "あなたの商品：" + mProcessingSKU.toString() + "を購入しました。");
						Log.d("IAB", "orderIdは：" + purchase.getOrderId());
						Log.d("IAB", "INAPP_PURCHASE_DATAのJSONは：" + purchase.getOriginalJson());

						sendPurchaseData(purchase);
					}
				}
			}
		}
	};
	/**
	 * The consumption outcome is only logged, because the listener already got its result from the
	 * server reply.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("IAB", "OnConsumeFinished; " +
					(result.isSuccess() ? "Success!!" :
							"Failure"));
			Log.d("IAB", "message: " + result.getMessage());
		}
	};

	/**
	 * Posts the purchase's original JSON and signature, subscribing on a new thread and handling
	 * the reply on the main thread. Does nothing without an app token, and builds a new Retrofit
	 * client on each call.
	 */
	void sendPurchaseData(final Purchase purchase) {
		if (mAppToken == null) {
			return;
		}
		Log.d("IAB", "決済結果をサーバーに送信します。" + purchase.getSku());

		Retrofit retrofit = new Retrofit.Builder()
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.baseUrl(constant.baseUrlString())
				.build();

		final String purchaseData = purchase.getOriginalJson();
		final String signature = purchase.getSignature();

		PaymentAPI api = retrofit.create(PaymentAPI.class);
		// The token goes into the Cookie header as appToken=<token>.
		api.save("appToken=" + mAppToken, purchaseData, signature)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						res -> {

							Log.d("IAB", "決済結果のサーバーへの送信終了");

							if (res.isSuccess()) {

								Log.d("IAB", "決済結果のサーバーへの送信に成功しました");

								// パーティートラック
								EventTracker.sendPartyTrackPayment(mProcessingSKU);
								Log.d("IAB", "決済イベントの送信実行");

								// Consumption
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
								Log.d("IAB", "決済済みアイテムの消費処理実行");

							} else {
								Log.d("IAB", "決済結果のサーバーへの送信に失敗しました。");
							}

							// The result is Success only when the server's success flag is true;
							// any other reply gives Failed.
							Result resultEnum = res.isSuccess() ? Result.Success : Result.Failed;
							if (mResultListener != null) {
								mResultListener.onPaymentFinished(resultEnum);
							}
						},
						error -> Log.d("IAB", "error! " + error.getMessage())
				);
	}

	// 商品一覧定義
	public enum SKU {

		CRYSTAL120("1", 120, ""),
		CRYSTAL360("2", 360, ""),
		CRYSTAL750("3", 720, ""),
		CRYSTAL1300("4", 1200, ""),
		CRYSTAL3300("5", 3000, ""),
		CRYSTAL5500("6", 4800, ""),
		CRYSTAL11500("7", 9800, ""),
		CRYSTAL20000("8", 20000, ""),
		DEBUG_SUCCESS("android.test.purchased", 0, ""),
		DEBUG_CANCEL("android.test.canceled", 0, ""),
		DEBUG_UNAVAILABLE("android.test.item_unavailable", 0, "");

		private final static String DEBUG_PREFIX = "android.test.";
		private final static String PREFIX = "jp.co.ex.million_monster.mmon_product";

		private final String id;
		private final String number;
		private final int price;
		private final String token;

		/**
		 * Codes starting with DEBUG_PREFIX are kept as the id. Others get PREFIX prepended, so
		 * code "3" gives id PREFIX + "3" and number "3".
		 */
		SKU(String code, int price, String token) {

			if (code.startsWith(DEBUG_PREFIX)) {
				this.id = code;
				this.number = code;
			} else {
				this.id = PREFIX + code;
				this.number = code;
			}
			this.price = price;
			this.token = token;
		}

		/**
		 * Searches linearly by number, so "3" returns CRYSTAL750; throws IllegalArgumentException
		 * when nothing matches.
		 */
		public static SKU number(String number) {
			for (SKU sku : SKU.values()) {
				if (sku.number.equals(number)) {
					return sku;
				}
			}

			throw new IllegalArgumentException("SKU not found.");
		}

		@Override
		public String toString() {
			return id;
		}

		public int getPrice() {
			return price;
		}

		public String getToken() {
			return token;
		}
	}

	/**
	 * Receives one Result for each purchase failure, busy state or server reply.
	 */
	public interface ResultListener {
		void onPaymentFinished(Result result);
	}

	/**
	 * Each outcome carries a message for the user; Ignore carries an empty one.
	 */
	public enum Result {

		Success("決済が完了しました"),
		Failed("購入の反映に時間がかかっております。\nアプリ・端末の再起動をお試し頂くことで、ご購入が反映されます。\nそれでも反映されない場合、正常にご購入頂けておりませんので再度ご確認をお願い致します。"),
		InProgress("購入処理中です"),
		Owned("商品を購入済みです"),
		UserCanceled("キャンセルしました"),
		Ignore(""),
		InvalidPayment("決済情報が不正です"),
		UnknownError("不明なエラーが発生しました");

		private final String reason;

		private Result(String reason) {
			this.reason = reason;
		}

		public String getMessage() {
			return reason;
		}

		public static Result fromIabResult(IabResult result) {

			// Starts from UnknownError, and only the two response codes below change it.
			Result returnResult = UnknownError;
			switch (result.getResponse()) {
				// purchase flow cancelled by the user
				case -1005:
					returnResult = Ignore;
					break;
				// item already owned
				case 7:
					returnResult = Owned;
					break;
				default:
			}
			return returnResult;
		}
	}
}
