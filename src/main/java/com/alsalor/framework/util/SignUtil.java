/*
 * Produces the md5 request signature over the sorted non-empty parameters plus the key, and the
 * URL-encoded POST body that carries such a signature.
 */
package com.alsalor.framework.util;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

/**
 * 请求参数签名：参数按名字排序，空值不参与
 */
public class SignUtil {

	/**
	 * md5 of "k1=v1&k2=v2&...&" followed by the key, the parameters sorted by name.
	 */
	public static String sign(Map<String, String> params, String key) {
		StringBuilder builder = new StringBuilder();
		// Copying into a TreeMap sorts by key in String order, whatever order the caller's map
		// has. For example {b=2, mac=, a=x y} with key "key" signs "a=x y&b=2&key".
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
				builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
			}
		}
		builder.append(key);
		return StringUtil.md5String(builder.toString());
	}

	/**
	 * The URL-encoded parameter string with "sign=" appended.
	 */
	@SneakyThrows
	public static String generatePostSign(Map<String, String> params, String sign) {
		StringBuilder builder = new StringBuilder();
		// Unlike sign, this keeps the caller's map order and URL-encodes the values, so a
		// LinkedHashMap in that order gives "b=2&a=x+y&sign=...". Empty keys and values are
		// dropped here too.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
				builder.append(entry.getKey()).append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8")).append("&");
			}
		}
		// The sign value is appended without encoding. It follows a trailing '&', or stands alone
		// when no parameter remained.
		return builder.append("sign=").append(sign).toString();
	}
}
