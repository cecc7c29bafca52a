package com.yx.gg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The verified purchases the user owns, by product id. */
public class Inventory {
	Map<String, List<Purchase>> mPurchaseMap = new HashMap<String, List<Purchase>>();

	/** Every owned purchase of the product, or null when there is none. */
	public List<Purchase> getPurchase(String productId) {
		return mPurchaseMap.get(productId);
	}

	void addPurchase(Purchase p) {
		List<Purchase> list = mPurchaseMap.get(p.getSku());
		if (list == null) {
			list = new ArrayList<Purchase>();
			mPurchaseMap.put(p.getSku(), list);
		}
		list.add(p);
	}
}
