/*
 * Uploads a local file as a multipart POST and downloads avatar images by user id, keeping decoded
 * images in an in-memory map. Both jobs run on one single-thread executor, so requests run one at
 * a time in the order they were submitted. The shared execute helper turns each request into the
 * response bytes, the TIMED_OUT marker or null. Each job maps that result to a CyResultCode, and
 * notifyListener posts the code to the main thread. The cache is used by callers and by the worker
 * thread, so each access holds its lock.
 */
package com.alsalor.framework;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.alsalor.framework.http.DataHandler;
import com.alsalor.framework.listener.CustomAvatarListener;
import com.alsalor.framework.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 自定义头像：上传，以及按用户ID下载并缓存
 */
public class CustomHeadImageManager {

	private static CustomHeadImageManager instance;

	/**
	 * Holds only images that decoded. Failed downloads are never stored, so a later call for the
	 * same id fetches again.
	 */
	private final Map<String, Drawable> cache = new HashMap<String, Drawable>();
	private final ExecutorService workPool = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread whatever thread started
	 * the job.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private CustomHeadImageManager() {
	}

	public static CustomHeadImageManager getInstance() {
		if (instance == null) {
			instance = new CustomHeadImageManager();
		}
		return instance;
	}

	public void uploadFile(final String file, final String formname, final String url,
			final Map<String, String> params, final CustomAvatarListener listener) {
		workPool.execute(new Runnable() {
			@Override
			public void run() {
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addBinaryBody(formname, new File(file));
				for (Map.Entry<String, String> entry : params.entrySet()) {
					builder.addTextBody(entry.getKey(), entry.getValue());
				}
				HttpPost post = new HttpPost(url);
				post.setEntity(builder.build());
				byte[] data = execute(post);
				// ERROR stays only when execute returned null, meaning a non-200 status or an
				// exception other than a timeout.
				int result = CyResultCode.ERROR;
				// == compares references, so only the TIMED_OUT marker matches here, never an
				// empty body read from a response.
				if (data == TIMED_OUT) {
					result = CyResultCode.TIMEOUT;
				} else if (data != null) {
					DataHandler dataHandler = new DataHandler(0);
					dataHandler.handlerMessage(data, 0, data.length);
					// A reply that arrived but that DataHandler does not accept counts as FAILURE,
					// not ERROR.
					result = dataHandler.isValid() ? CyResultCode.SUCCESS : CyResultCode.FAILURE;
				}
				notifyListener(listener, result);
			}
		});
	}

	/**
	 * On a cache hit the image is returned at once and the listener is not called. On a miss this
	 * returns null, queues a download and later reports the outcome to the listener. The image
	 * itself only reaches the caller through a second call, made after the cache was filled.
	 */
	public Drawable getCustomHeadImageWithUserId(final String userId, final CustomAvatarListener listener) {
		synchronized (cache) {
			if (cache.containsKey(userId)) {
				return cache.get(userId);
			}
		}
		workPool.execute(new Runnable() {
			@Override
			public void run() {
				// The user id is appended to the prefix as given, without URL encoding.
				byte[] data = execute(new HttpGet(CYHttpHelp.url(CYHttpHelp.CY_HTTP_DOWNLOAD_IMAGE_PREFIX) + userId));
				Drawable drawable = null;
				if (data != null && data != TIMED_OUT) {
					// createFromStream returns null for bytes it cannot decode, and that is
					// reported below as FAILURE.
					drawable = Drawable.createFromStream(new ByteArrayInputStream(data), userId);
				}
				if (drawable != null) {
					synchronized (cache) {
						cache.put(userId, drawable);
					}
				}
				notifyListener(listener, drawable != null ? CyResultCode.SUCCESS
						: (data == TIMED_OUT ? CyResultCode.TIMEOUT : CyResultCode.FAILURE));
			}
		});
		return null;
	}

	/**
	 * A shared zero-length array that serves only as an identity marker for timeouts.
	 */
	private static final byte[] TIMED_OUT = new byte[0];

	// 请求成功返回内容；超时返回TIMED_OUT；其他错误返回null
	private byte[] execute(HttpUriRequest request) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toByteArray(response.getEntity());
			}
		} catch (InterruptedIOException e) {
			return TIMED_OUT;
		} catch (Exception e) {
			LogUtil.log(e);
		} finally {
			// Runs on every path, including the early returns, so the connections of each per-call
			// client are closed.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	private void notifyListener(final CustomAvatarListener listener, final int result) {
		// With a null listener the result is dropped.
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onAvatarUploadResult(result);
				}
			});
		}
	}
}
