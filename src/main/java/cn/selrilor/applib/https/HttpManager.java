/*
 * One shared HTTP client for form, JSON and file requests. post, postEncodedEntry and
 * postResponseCodeOnly all go through open, which sends a POST with the session and cc headers and
 * the encoded body, and then read, which returns the body or turns an error status into an
 * EdgException. download runs a GET on the cached pool, writes the file through copy and posts the
 * outcome to the main thread.
 */
package cn.selrilor.applib.https;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.exception.EdgException;
import cn.selrilor.applib.json.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * HTTP 客户端：每个请求都带上会话号 sessionId 和当前的 cc
 */
public class HttpManager {

	private static final HttpManager instance = new HttpManager();

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Gson gson = new Gson();
	/**
	 * volatile because requests running on pool threads read it.
	 */
	private volatile String sessionId;

	public static HttpManager getInstance() {
		return instance;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * 发送 body（Map 按表单，其它按 JSON），把返回的 JSON 解析为 type
	 *
	 * @param login 登录请求，不带旧的 cc
	 */
	public Object post(String url, Object body, Class<?> type, boolean login) throws EdgException, IOException {
		return gson.fromJson(request(url, body, login), type);
	}

	/** 发送表单，返回服务器的内容 */
	public String postEncodedEntry(String url, Map<String, String> data, boolean login)
			throws EdgException, IOException {
		return request(url, data, login);
	}

	/** 发送表单（可为 null），只关心返回码 */
	public int postResponseCodeOnly(String url, Map<String, String> data, boolean login)
			throws EdgException, IOException {
		HttpURLConnection conn = open(url, data, login);
		read(conn);
		// read has already thrown for any status of 400 or more, so the value returned is always
		// below 400.
		return conn.getResponseCode();
	}

	private String request(String url, Object body, boolean login) throws EdgException, IOException {
		return read(open(url, body, login));
	}

	private HttpURLConnection open(String url, Object body, boolean login) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		if (sessionId != null) {
			conn.setRequestProperty("sessionId", sessionId);
		}
		String cc = NetUtil.getInstance().getCc();
		// A login request never carries the current cc; the sessionId header is sent either way
		// when set.
		if (cc != null && !login) {
			conn.setRequestProperty("cc", cc);
		}
		String text;
		if (body == null || body instanceof Map) {
			StringBuilder form = new StringBuilder();
			if (body != null) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) body).entrySet()) {
					// Null values are skipped, and keys and values are URL-encoded as UTF-8; for
					// example, a="1", b=null, c="x y" gives "a=1&c=x+y". A null body sends an
					// empty form.
					if (e.getValue() != null) {
						form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey() + "", "UTF-8"))
								.append('=').append(URLEncoder.encode(e.getValue() + "", "UTF-8"));
					}
				}
			}
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			text = form.toString();
		} else {
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			text = gson.toJson(body);
		}
		OutputStream out = conn.getOutputStream();
		out.write(text.getBytes("UTF-8"));
		out.close();
		return conn;
	}

	/** 读取返回内容，出错时以服务器的 message 抛出 EdgException */
	private String read(HttpURLConnection conn) throws EdgException, IOException {
		int code = conn.getResponseCode();
		// HttpURLConnection gives error bodies only through getErrorStream, which can be null, so
		// the copy is skipped in that case.
		InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			copy(in, out, -1, null);
		}
		conn.disconnect();
		String text = out.toString("UTF-8");
		if (code >= 400) {
			// A JSON error body with a message field throws that message; any other body throws
			// the fixed prefix followed by the status, such as 500.
			Map<String, Object> map = JsonUtil.read2Maps(text);
			if (map != null && map.get("message") != null) {
				throw new EdgException(map.get("message").toString());
			}
			throw new EdgException("服务器错误：" + code);
		}
		return text;
	}

	/**
	 * 后台下载到 target，结果在主线程回调；onLoading 在下载线程上报告进度。取消返回的 Future 即停止下载并删除文件
	 */
	public Future<?> download(final String url, Map<String, String> params, final String target, boolean resume,
			final AjaxCallBack<File> callBack) {
		return executor.submit(new Runnable() {
			@Override
			public void run() {
				final File file = new File(target);
				Object result;
				try {
					// No request method is set, so this is a GET, and neither the session nor the
					// cc header is sent.
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					if (conn.getResponseCode() >= 400) {
						throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
					}
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						// getContentLength is -1 when the server sends no length, and that -1
						// reaches onLoading as the total.
						copy(conn.getInputStream(), out, conn.getContentLength(), callBack);
					} finally {
						out.close();
						conn.disconnect();
					}
					result = file;
				} catch (IOException e) {
					// Any IOException, a cancel included, removes the partial file before the
					// callback hears of the failure.
					file.delete();
					result = e;
				}
				final Object t = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (t instanceof File) {
							callBack.onSuccess(t);
						} else {
							callBack.onFailure((Throwable) t);
						}
						callBack.onFinish(t);
					}
				});
			}
		});
	}

	private static void copy(InputStream in, OutputStream out, long total, AjaxCallBack<?> progress)
			throws IOException {
		byte[] buf = new byte[8192];
		long current = 0;
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				// Future.cancel(true) interrupts this thread; the flag is checked after each read
				// returns and before its bytes are written, and a cancel comes out as an
				// InterruptedIOException.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedIOException("cancelled");
				}
				out.write(buf, 0, n);
				current += n;
				if (progress != null) {
					progress.onLoading(total, current);
				}
			}
		} finally {
			// The input is always closed here; closing the output is left to the caller.
			in.close();
		}
	}
}
