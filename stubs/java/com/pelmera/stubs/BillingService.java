/*
 * Stand-in for the app store's in-app billing service, which is not rebuilt here. It knows the two
 * level packs, reports billing as available and answers every buy as not paid. Only a test's own
 * call to setBought or setAvailable changes what it reports; nothing in the app can.
 */
package com.pelmera.stubs;

import java.util.HashSet;

public final class BillingService {
	public static final int RESULT_OK = 0, RESULT_NOT_PAID = 1, RESULT_UNAVAILABLE = 3;
	private static final String[][] PRODUCTS = {
			{ "princess_levels1", "Southern gardens", "0.99 EUR", "The level pack of the south" },
			{ "princess_levels2", "Northern gardens", "0.99 EUR", "The level pack of the north" } };
	private static final HashSet<String> bought = new HashSet<String>();
	private static boolean available = true;

	public static boolean isAvailable() {
		return available;
	}

	/** Product details as JSON, one object for each known product id asked for. */
	public static String[] getProductDetails(String[] productIds) {
		String[] details = new String[productIds.length];
		for (int i = 0; i < productIds.length; i++)
			for (String[] p : PRODUCTS)
				if (p[0].equals(productIds[i]))
					details[i] = "{\"productId\":\"" + p[0] + "\",\"type\":\"inapp\",\"title\":\"" + p[1] + "\",\"price\":\"" + p[2] + "\",\"description\":\"" + p[3] + "\"}";
		return details;
	}

	/** The purchase records of the bought products: JSON and signature each. */
	public static String[][] getPurchases(String packageName) {
		String[][] purchases = new String[bought.size()][];
		int i = 0;
		for (String id : bought)
			purchases[i++] = new String[] { "{\"orderId\":\"order-" + id + "\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + id + "\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"token-" + id + "\"}", "unsigned" };
		return purchases;
	}

	/** A buy is never paid here. */
	public static int buy(String productId) {
		return available ? RESULT_NOT_PAID : RESULT_UNAVAILABLE;
	}

	/** For tests: report a product as bought, or no longer. */
	public static void setBought(String productId, boolean isBought) {
		if (isBought)
			bought.add(productId);
		else
			bought.remove(productId);
	}

	/** For tests: billing unavailable on this device. */
	public static void setAvailable(boolean isAvailable) {
		available = isAvailable;
	}
}
