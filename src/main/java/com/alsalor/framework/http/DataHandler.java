/*
 * Holds one HTTP request's parameters and, once the reply arrives, its parsed JSON body. setParam
 * fills a map that is created on first use. The sender then reads the parameters as one string
 * (getParamString) or as name-value pairs (getParamList), choosing by getMethod and
 * getPostParamType. handlerMessage parses the reply into data. The typed getters then read
 * top-level keys from data; a missing or mistyped key is logged and gives a fallback value.
 */
package com.alsalor.framework.http;

import android.text.TextUtils;

import com.alsalor.framework.util.LogUtil;
import com.alsalor.framework.util.SignUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHandler {

	/**
	 * Chooses how a POST body is built: STRING sends getParamString as the raw entity, and LIST
	 * sends getParamList as a form.
	 */
	protected static final int POST_PARAM_STRING = 1;
	protected static final int POST_PARAM_LIST = 2;

	private int contextId;
	private HashMap<String, String> paramMap;
	private String source;
	private JSONObject data;
	private boolean valid;
	private String msg;
	private String method;
	private int postParamType;
	private String signKey;

	public DataHandler(int contextId) {
		this(contextId, "GET");
	}

	public DataHandler(int contextId, String method) {
		this(contextId, method, null);
	}

	public DataHandler(int contextId, String method, String signKey) {
		this.contextId = contextId;
		this.signKey = signKey;
		this.method = method;
		postParamType = POST_PARAM_STRING;
		// Only an unsigned POST uses the list form: new DataHandler(1, "POST") gets
		// POST_PARAM_LIST, while a sign key or GET keeps POST_PARAM_STRING.
		if ((signKey == null) && "POST".equals(method)) {
			postParamType = POST_PARAM_LIST;
		}
	}

	public String getParam(String key) {
		if (paramMap != null && paramMap.containsKey(key)) {
			return paramMap.get(key);
		} else {
			return null;
		}
	}

	/**
	 * A repeated key replaces its earlier value; entries with an empty key or value are dropped by
	 * the unsigned string builder and the list builder.
	 */
	public void setParam(String key, String value) {
		if (paramMap == null) {
			paramMap = new HashMap<String, String>();
		}
		paramMap.put(key, value);
	}

	/**
	 * Returns "" when no parameter is set; with a sign key the result comes from SignUtil.
	 * Otherwise values are URL-encoded and empty entries dropped, so {a="x y", b=""} gives
	 * "a=x+y". Pair order follows HashMap iteration, not insertion order.
	 */
	public String getParamString() {
		String str = "";
		if (paramMap != null && !paramMap.isEmpty()) {
			if (signKey != null) {
				String sign = SignUtil.sign(paramMap, signKey);
				str = SignUtil.generatePostSign(paramMap, sign);
			} else {
				StringBuilder builder = new StringBuilder();
				Set<Map.Entry<String, String>> sets = paramMap.entrySet();
				for (Iterator<Map.Entry<String, String>> it = sets.iterator(); it.hasNext();) {
					Map.Entry<String, String> entry = it.next();
					String key = entry.getKey();
					String value = entry.getValue();
					if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
						try {
							value = URLEncoder.encode(value, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							continue;
						}
						builder.append(key).append("=").append(value).append("&");
					}
				}
				if (builder.length() > 0) {
					builder.deleteCharAt(builder.length() - 1);
				}
				str = builder.toString();
			}
		}
		return str;
	}

	/**
	 * Returns null, not an empty list, when no parameter was set; values are URL-encoded before
	 * being wrapped.
	 */
	public List<NameValuePair> getParamList() {
		List<NameValuePair> params = null;
		if (paramMap != null && !paramMap.isEmpty()) {
			params = new ArrayList<NameValuePair>();
			Set<Map.Entry<String, String>> sets = paramMap.entrySet();
			for (Iterator<Map.Entry<String, String>> it = sets.iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
					try {
						value = URLEncoder.encode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						continue;
					}
					NameValuePair param = new BasicNameValuePair(key, value);
					params.add(param);
				}
			}
		}
		return params;
	}

	public int getContextId() {
		return contextId;
	}

	public String getMethod() {
		return method;
	}

	public int getPostParamType() {
		return postParamType;
	}

	public boolean isValid() {
		return valid;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * Falls back to defaultValue when data, the error object or its message is absent.
	 */
	public String getError(String defaultValue) {
		String errorMsg = defaultValue;
		JSONObject error = getObject("error");
		if (error != null) {
			errorMsg = error.optString("message", defaultValue);
		}
		return errorMsg;
	}


	public JSONObject getData() {
		return data;
	}

	public String getSource() {
		return source;
	}

	public String getString(String key) {
		String value = null;
		if (data != null) {
			try {
				value = data.getString(key);
			} catch (JSONException e) {
				LogUtil.log(e);
			}
		}
		return value;
	}

	public boolean getBoolean(String key) {
		boolean value = false;
		if (data != null) {
			try {
				value = data.getBoolean(key);
			} catch (JSONException e) {
				LogUtil.log(e);
			}
		}
		return value;
	}

	/**
	 * -1 also stands for a missing key, a non-numeric value or no parsed data.
	 */
	public int getInt(String key) {
		int value = -1;
		if (data != null) {
			try {
				value = data.getInt(key);
			} catch (JSONException e) {
				LogUtil.log(e);
			}
		}
		return value;
	}

	public JSONArray getArray(String key) {
		JSONArray arrayValue = null;
		if (data != null) {
			try {
				arrayValue = data.getJSONArray(key);
			} catch (JSONException e) {
				LogUtil.log(e);
			}
		}
		return arrayValue;
	}

	public JSONObject getObject(String key) {
		JSONObject objectValue = null;
		if (data != null) {
			try {
				objectValue = data.getJSONObject(key);
			} catch (JSONException e) {
				LogUtil.log(e);
			}
		}
		return objectValue;
	}

	/**
	 * Decodes size bytes from pos as UTF-8. msg and valid change only when their keys are present,
	 * so values from an earlier call otherwise remain. A parse failure leaves data unchanged,
	 * though source is already replaced.
	 */
	public void handlerMessage(byte[] message, int pos, int size) {
		if (message != null) {
			try {
				String temp = new String(message, pos, size, "UTF-8");
				// drop anything in front of the JSON object
				int index = temp.indexOf("{");
				// Index 0 needs no cut; with -1 (no brace) the whole text is kept and fails to
				// parse.
				if (index > 0) {
					temp = temp.substring(index);
				}
				source = temp;

				data = new JSONObject(source);
				if (data.has("msg")) {
					msg = getString("msg");
				}
				// isSuccess wins when both keys exist; for ret only 1 means success, and a
				// non-numeric ret reads as -1, giving false.
				if (data.has("isSuccess")) {
					valid = getBoolean("isSuccess");
				} else if (data.has("ret")) {
					valid = (1 == getInt("ret"));
				}
			} catch (UnsupportedEncodingException e) {
				LogUtil.log(e);
			} catch (JSONException e) {
				LogUtil.log(e);
			}
		}
	}

}
