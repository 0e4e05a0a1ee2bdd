/*
 * Parses a payment result string into key/value pairs and reports whether it succeeded, plus its
 * memo and callback URL. The string is split on ';'. The result value is stripped of its outer
 * characters and split again on '&' to reach the success flag.
 */
package com.opera.android.pay.alipay;

import org.json.JSONObject;

public class ResultChecker {
	private final JSONObject result;

	ResultChecker(String result){
		this.result = parse(result, ";");
	}

	/**
	 * Each part is split at its first '=', and the rest, later '=' signs included, becomes the
	 * value: memo={a=b} gives memo → {a=b}. A part without '=' throws and ends parsing, keeping
	 * the pairs read so far.
	 */
	private static JSONObject parse(String str, String separateToken){
		JSONObject ret = new JSONObject();
		try {
			for (String s : str.split(separateToken)) {
				String[] keyValue = s.split("=");
				ret.put(keyValue[0], s.substring(keyValue[0].length() + 1));
			}
		} catch (Exception e) {
		}
		return ret;
	}

	private String parseSuccess(){
		String ret = "";
		try {
			String resultStatus = result.getString("resultStatus");
			// The first and last characters are dropped, so resultStatus={9000} passes. For
			// example, result={success="true"&x=y} becomes success → "true", and removing the
			// quotes gives true.
			if( resultStatus.substring(1, resultStatus.length() -1).equalsIgnoreCase("9000") ){
				ret = parse(result.getString("result").substring(1, result.getString("result").length() -1), "&").getString("success");
				ret = ret.replace("\"", "");
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public String getMemo(){
		String result = "";
		try {
			result = this.result.getString("memo");
		} catch (Exception e) {
		}
		result = result.replace("{", "");
		result = result.replace("}", "");
		return result;
	}

	public String getCallbackUrl(){
		String url = null;
		try {
			url = result.getString("callBackUrl");
		} catch (Exception e) {
		}

		if(url != null){
			url = url.replace("{", "");
			url = url.replace("}", "");
		}
		return url;
	}

	boolean isSuccess(){
		return "true".equalsIgnoreCase(parseSuccess());
	}
}
