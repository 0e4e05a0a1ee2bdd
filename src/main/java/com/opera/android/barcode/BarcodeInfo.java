/*
 * Turns a JSON product-lookup response into a result type, product title and barcode. Type 0 means
 * a card with a positive first price was found, 4 means product cards without one, 2 means a
 * positive resultCode, and 5 is the default for a negative or non-numeric resultCode. A
 * JSONException keeps whatever type was reached before it: 5 if it is thrown before the card list
 * is read, otherwise 4.
 */
package com.opera.android.barcode;

import com.opera.android.utilities.DrarinoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeInfo {

	int resultType;
	final String title;
	final String barcode;

	BarcodeInfo(int resultType, String title, String barcode) {
		this.resultType = resultType;
		this.title = title;
		this.barcode = barcode;
	}

	static BarcodeInfo parse(String json) {
		int type = 5;
		String title = "";
		String barcode="";

		try {
			JSONObject result = new JSONObject(json);
			int resultCode = DrarinoUtils.parseIntOrDefault(result.getString("resultCode"), -1);
			if (resultCode != 0) {
				// A resultCode of "3" gives type 2, while "-2" or "abc" (read as -1) give type 5.
				type = resultCode > 0 ? 2 : 5;
			} else {
			    barcode = result.getString("barcode");
				JSONArray cards = result.getJSONArray("cardList");
				type = 4;
				// 找到有效报价(type 为 0)后停止解析
				for (int i = 0; i < cards.length() && type != 0; i++) {
					JSONObject card = cards.getJSONObject(i);
					switch (DrarinoUtils.parseIntOrDefault(card.getString("cardNo"), -1)) {
					case 1:
						title = card.getString("title");
						break;
					case 4:
					case 7:
					case 9:
					case 8:
						JSONArray priceArray = card.getJSONArray("auctionList");
						if (priceArray.length() > 0) {
							JSONObject priceObj = priceArray.getJSONObject(0);
							float price = -1;
							try {
								price = Float.parseFloat(priceObj.getString("price"));
							} catch (NumberFormatException e) {
								// 什么也不做
							}
							// A price of "0" or one that won't parse (left at -1) does not count
							// as an offer.
							if (price > 0) {
								type = 0;
							}
						}
						break;
					}
				}
			}
		} catch (JSONException e) {
			// 返回非法数据按出错处理
		}
		return new BarcodeInfo(type, title,barcode);
	}
}
