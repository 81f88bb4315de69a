/*
 * Parses one purchase JSON string. productId is required and its absence throws JSONException;
 * purchaseState defaults to 0 when absent. The raw text is kept only for toString.
 */
package com.ixvebex.vokTrainer.error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it (its purchase JSON).
 */
public class Purchase {

	private final String sku;
	private final int purchaseState;
	private final String originalJson;

	public Purchase(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		this.sku = object.getString("productId");
		this.purchaseState = object.optInt("purchaseState", 0);
		this.originalJson = json;
	}

	public String getSku() {
		return sku;
	}

	// 0 purchased, 1 canceled, 2 refunded
	public int getPurchaseState() {
		return purchaseState;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}

}
