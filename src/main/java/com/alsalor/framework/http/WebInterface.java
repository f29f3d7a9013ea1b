/*
 * Runs HTTP requests described by a DataHandler on a shared fixed-size thread pool and reports the
 * outcome to a DataListener. excuteHttpRequest queues a WorkThread. On a pool thread it builds a
 * GET, with the parameters as a query string, or a POST with a string or form body. It then reads
 * the whole reply, passes it to handlerMessage and calls receiveData. A failed request calls
 * timeoutNotify instead.
 */
package com.alsalor.framework.http;

import android.text.TextUtils;

import com.alsalor.framework.util.LogUtil;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WebInterface {

	private static final String TAG = "WorkThread";

	private static WebInterface instance;

	/**
	 * Twice the processor count, e.g. 8 threads on a 4-core device; further requests wait in the
	 * pool's queue.
	 */
	private static final int DEFAULT_WORKTHREAD_COUNT = Runtime.getRuntime().availableProcessors() * 2;

	/**
	 * 30 000 ms, applied both to connecting and to each socket read.
	 */
	private static final int TIME_OUT = 30 * 1000;

	private ExecutorService workPool;

	private WebInterface() {
		workPool = Executors.newFixedThreadPool(DEFAULT_WORKTHREAD_COUNT);
	}

	/**
	 * Creates the single instance and its pool on the first call.
	 */
	public static WebInterface getInstance() {
		if (instance == null) {
			instance = new WebInterface();
		}
		return instance;
	}

	public void excuteHttpRequest(String url, DataHandler dataHandler, DataListener listener) {
		WorkThread thread = new WorkThread(url, dataHandler, listener);
		workPool.execute(thread);
	}

	private class WorkThread implements Runnable {

		private DataListener listener;
		private String url;
		private DataHandler dataHandler;

		public WorkThread(String url, DataHandler dataHandler, DataListener listener) {
			this.url = url;
			this.listener = listener;
			this.dataHandler = dataHandler;
		}

		/**
		 * Callbacks run on the pool thread. With a null listener the request is still sent, but
		 * the reply is discarded. A null result means executeHttpMethod has already called
		 * timeoutNotify, so receiveData is skipped.
		 */
		@Override
		public void run() {
			long time = System.currentTimeMillis();
			byte[] datas = executeHttpMethod();
			if (listener == null) {
				release();
				return;
			}
			time = System.currentTimeMillis() - time;
			LogUtil.log(TAG, "time = %d", time);
			if (datas != null) {
				dataHandler.handlerMessage(datas, 0, datas.length);
				listener.receiveData(dataHandler);
			}
			release();
		}

		/**
		 * Drops the references so this task no longer keeps the handler and listener reachable.
		 */
		private void release() {
			dataHandler = null;
			listener = null;
		}

		private byte[] executeHttpMethod() {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			try {
				byte[] datas = null;
				HttpUriRequest httpUriRequest = null;
				// The method match is exact and case-sensitive; any other method leaves
				// httpUriRequest null, so execute fails and the general catch reports it through
				// timeoutNotify.
				if ("GET".equals(dataHandler.getMethod())) {
					String paramString = dataHandler.getParamString();
					if (!TextUtils.isEmpty(paramString)) {
						// The query is joined with '?', so url must not already carry a query
						// string.
						url = String.format("%s?%s", url, paramString);
					}
					LogUtil.log(TAG, url);
					httpUriRequest = new HttpGet(url);
				} else if ("POST".equals(dataHandler.getMethod())) {
					HttpPost httpPost = new HttpPost(url);
					if (dataHandler.getPostParamType() == DataHandler.POST_PARAM_STRING) {
						String paramString = dataHandler.getParamString();
						if (!TextUtils.isEmpty(paramString)) {
							httpPost.setEntity(new StringEntity(paramString, "UTF-8"));
						}
					} else {
						List<NameValuePair> params = dataHandler.getParamList();
						if (params != null && !params.isEmpty()) {
							httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						}
					}
					httpUriRequest = httpPost;
					LogUtil.log(TAG, url);
				}

				HttpResponse httpResponse = httpClient.execute(httpUriRequest);
				// The entity is read in full here, before the finally block shuts the connection
				// manager down.
				datas = EntityUtils.toByteArray(httpResponse.getEntity());
				return datas;
			} catch (ConnectTimeoutException e) {
				if (listener != null) {
					listener.timeoutNotify(dataHandler);
				}
			} catch (SocketTimeoutException e) {
				if (listener != null) {
					listener.timeoutNotify(dataHandler);
				}
			} catch (Exception e) {
				LogUtil.log(e);
				if (listener != null) {
					listener.timeoutNotify(dataHandler);
				}
			} finally {
				try {
					httpClient.getConnectionManager().shutdown();
				} catch (Throwable e) {
				}
			}
			return null;
		}

	}

}
