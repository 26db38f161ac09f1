/*
 * Holds one Play purchase record: the raw JSON string and its signature are kept unchanged, and
 * the constructor parses selected fields out of that JSON for the getters.
 */
package jp.jalbevia.billing.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

  int purchaseState;
  long purchaseTime;

  private String orderId;
  private String packageName;
  private String productID;
  private String purchaseToken;
  private String developerPayload;

  private String purchaseJSON;
  private String signature;

	/**
	 * Throws JSONException when the string is not a JSON object, so no Purchase exists for
	 * unparseable data.
	 */
	public Purchase(String jsonStr, String signature) throws JSONException {
		this.purchaseJSON = jsonStr;
		this.signature = signature;
		this.parseJSON();
	}

	private void parseJSON() throws JSONException {

		JSONObject json = new JSONObject(this.purchaseJSON);

		// opt lookups never throw: missing string keys become "" and missing numbers become 0.
		this.orderId = json.optString("orderId");
		this.packageName = json.optString("packageName");
		this.productID = json.optString("productId");
		this.purchaseTime = json.optLong("purchaseTime");
		this.purchaseState = json.optInt("purchaseState");
		this.developerPayload = json.optString("developerPayload");
		// "token" wins when present; otherwise "purchaseToken" is used, so JSON holding only
		// purchaseToken "abc" yields token "abc", and neither key gives "".
		this.purchaseToken = json.optString("token", json.optString("purchaseToken"));
	}

	public String getOrderId() {
		return this.orderId;
	}

  public String getPackageName() {
		return this.packageName;
	}

  public String getSku() {
    return productID;
  }

  public long getPurchaseTime() {
		return this.purchaseTime;
	}

  public int getPurchaseState() {
		return this.purchaseState;
	}

  public String getDeveloperPayload() {
		return this.developerPayload;
	}

  public String getToken() {
		return this.purchaseToken;
	}

  public String getOriginalJson() {
		return this.purchaseJSON;
	}

  public String getSignature() {
		return this.signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + this.purchaseJSON;
	}
}
