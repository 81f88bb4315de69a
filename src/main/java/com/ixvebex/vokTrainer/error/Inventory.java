/*
 * Collects the purchases BillingHelper's query adds through package-private addPurchase, and hands
 * out copies, so callers cannot change its list.
 */
package com.ixvebex.vokTrainer.error;

import java.util.ArrayList;
import java.util.List;

/**
 * The verified purchases the billing service reported as owned.
 */
public class Inventory {

	private final ArrayList<Purchase> purchases = new ArrayList<Purchase>();

	void addPurchase(Purchase purchase) {
		purchases.add(purchase);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}

}
