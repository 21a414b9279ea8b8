/*
 * Runs HTTP requests on the calling thread and returns the outcome in three shapes. getData
 * reports through a DataCallback, getDataSynchronous wraps a successful response in a
 * NetworkCacheEntry, and getBadgeCount reads a count out of a JSON reply. Each builds a
 * NetworkRequest from NetworkOptions and passes it to getDataFromWeb. That method connects, writes
 * an optional multipart body, follows one 301/302 when asked, and fills a NetworkResult. Failures
 * reach the callback from inside getDataFromWeb, so callers only notify on success or when the
 * result is flagged unnotified.
 */
package de.syreren.net;

import android.content.Context;

import com.orhanobut.logger.Logger;

import de.syreren.database.ListManager;
import de.syreren.utils.SystemHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Helps downloading web data.
 */
public class NetworkManager {
	private final Context context;
	private final SystemHelper systemHelper;
	/**
	 * May stay null; getDataFromWeb then skips the update headers.
	 */
	private ListManager listManager;

	/**
	 * Terminates every multipart header line and part, as multipart/form-data expects.
	 */
	private static final String CRLF = "\r\n";

	public NetworkManager(Context context, SystemHelper systemHelper) {
		this.context = context;
		this.systemHelper = systemHelper;
	}

	public void setListManager(ListManager listManager) {
		this.listManager = listManager;
	}

	/**
	 * @param options   The desired options are passed in here.
	 * @param listener  The data will be passed to the listener via {@link DataCallback#gotData}.
	 *
	 * @return A {@link NetworkRequest} object is returned to enable further client side interaction on this particular request.
	 */
	public NetworkRequest getData(NetworkOptions options,
								  DataCallback listener) {
		NetworkRequest nr = new NetworkRequest(options.url, options.isPost,
				options.postParameter, options.postBinaries,
				options.highPriority, options.followRedirects,
				options.addUpdateHeaders, options.method, options.addMosHeaders, options.headers, listener);
		NetworkResult result = new NetworkResult();
		getDataFromWeb(nr, result);
		// Three outcomes: success delivers the data, even null bytes for a status of 400 or more;
		// unnotified sends nulls; otherwise getDataFromWeb already informed the callback through
		// gotError, gotRedirect or gotData.
		if (nr.callback != null) {
			if (result.success) {
				nr.callback.gotData(result.data, result.encoding, result.mime,
						result.expires, result.statusCode);
			} else if (result.unnotified) {
				nr.callback.gotData(null, null, null, null, 0);
			}
		}

		return nr;
	}

	/**
	 * Downloads the current value of a specific badge number from the web and returns the result. <br>
	 * <br>
	 * The HttpRequest will be send via HTTP-GET.
	 */
	public String getBadgeCount(String url) {
		String status = null;

		try {
			url = systemHelper.prepareUrl(context, url);

			// Blocks until the response is read; null means the request did not succeed.
			NetworkCacheEntry edi = getDataSynchronous(new NetworkOptions(url));

			if (edi != null) {
				String contents = new String(edi.getContent(), "UTF-8");
				AFJSONObject joe = new AFJSONObject(contents);
				// Expects a body like {"response":{"count":...}}; any other shape or a parse error
				// leaves the result null.
				if (joe.has("response")) {
					AFJSONObject au = joe.getJSONObject("response");
					if (au.has("count")) {
						status = au.getString("count");
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return status;

	}

	/**
	 * Used to get network data synchronous.
	 */
	NetworkCacheEntry getDataSynchronous(NetworkOptions options) {
		// The callback is a no-op, so redirects and data pushed by getDataFromWeb are dropped,
		// while gotError keeps its default logging.
		NetworkRequest nr = new NetworkRequest(options.url, options.isPost,
				options.postParameter, options.postBinaries,
				options.highPriority, options.followRedirects,
				options.addUpdateHeaders, options.method, options.addMosHeaders, options.headers,
				new DataCallback() {

					@Override
					public void gotRedirect(String url) {
					}

					@Override
					public void gotData(byte[] data, String encoding,
										String mime, Date expires, int statusCode) {
					}
				});
		NetworkResult result = new NetworkResult();
		getDataFromWeb(nr, result);

		if (result.success) {
			// No deleteAfter is passed, so the entry has no hard limit, and a missing Expires date
			// gives it the extension-based default expiry.
			return new NetworkCacheEntry(options.url, result.data,
					result.expires, null, result.encoding, result.mime,
					DiskCache.Type.Web.name(), result.headers);
		} else
			return null;
	}

	/**
	 * Performs the HTTP request and stores the outcome in the given result.
	 */
	private void getDataFromWeb(final NetworkRequest request,
								NetworkResult networkResult) {
		// Locks the same monitor as NetworkRequest.cancel; a cancel only takes effect if it
		// happens before this check, not during the download.
		synchronized (request) {
			if (request.cancelled) {
				Logger.d("Canceled web request skipped.");
				networkResult.unnotified = true;
				return;
			}
		}

		byte[] bytes = null;
		Date expires = null;
		String encoding = null;
		String mime = null;
		int statusCode = 0;
		Map<String, String> responseHeaders = new HashMap<String, String>();
		try {
			if (request.url == null) {
				if (request.callback != null) {
					request.callback.gotError(new IllegalArgumentException(
							"URL is null"));
				}
				return;
			}
			// Escapes only these two characters, e.g. "a b|c" becomes "a+b%7Cc".
			String url = request.url.replace(" ", "+");
			url = url.replace("|", "%7C");
			Logger.d("downloading from web: " + url);

			HttpURLConnection urlConnection = systemHelper.getUrlConnection(
					url, context, request.addMosHeaders);

			// The callback gets null data directly here and the result is neither successful nor
			// unnotified, so getData does not call it again.
			if (urlConnection == null) {
				// without a connection the listener gets empty data
				request.callback.gotData(null, null, null, null, 0);
				return;
			}

			if (request.addUpdateHeaders && listManager != null) {
				listManager.addHeaders(urlConnection);
			}

			if (request.headers != null) {
				for (String key : request.headers.keySet()) {
					urlConnection.setRequestProperty(key, request.headers.get(key));
				}
			}

			// With isPost false, method "delete" sends DELETE with no body. With isPost true and
			// method null or "get", POST is sent. "post" in any case and lowercase "put" send that
			// verb with a multipart body, while "PUT" with isPost false takes the first branch and
			// has no body.
			final String method = SystemHelper.getNullable(request.method, "get");
			if (!request.isPost && !method.equalsIgnoreCase("post")
					&& !method.equals("put")) {
				urlConnection.setRequestMethod(method.toUpperCase());

			} else {
				if (method.equalsIgnoreCase("post") || method.equals("put")) {
					urlConnection.setRequestMethod(method.toUpperCase());
				} else {
					urlConnection.setRequestMethod("POST");
				}
				// The boundary is the current time in hexadecimal.
				String boundary = Long.toHexString(System.currentTimeMillis());
				urlConnection.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + boundary);

				boolean hasBinary = request.postBinaries != null
						&& request.postBinaries.size() > 0;
				// With no binaries and no parameters, the multipart Content-Type is still set but
				// no body is written.
				if (hasBinary
						|| (request.postParameter != null && request.postParameter
						.size() > 0)) {
					urlConnection.setDoOutput(true);

					OutputStream bodyOutput = urlConnection.getOutputStream();

					final BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(bodyOutput, "UTF-8"));
					if (hasBinary) {
						byte[] buf = new byte[8192];
						for (String key : request.postBinaries.keySet()) {
							if (request.postBinaries.get(key) != null) {
								// Every file part uses the field name "binaryFile" and the map key
								// as file name; the content type is guessed from the key's
								// extension, falling back to application/octet-stream.
								writer.append("--").append(boundary)
										.append(CRLF);
								writer.append(
										"Content-Disposition: form-data; name=\"binaryFile\"; filename=\"")
										.append(key).append("\"").append(CRLF);
								String contentType = URLConnection
										.guessContentTypeFromName(key);
								writer.append("Content-Type: ")
										.append(contentType != null ? contentType
												: "application/octet-stream")
										.append(CRLF);
								writer.append("Content-Transfer-Encoding: binary")
										.append(CRLF);
								// The writer must be flushed before raw file bytes go straight to
								// bodyOutput, or the buffered part headers would land after the
								// file data.
								writer.append(CRLF).flush();

								InputStream inputStream = new FileInputStream(
										request.postBinaries.get(key));
								try {
									int len;
									while ((len = inputStream.read(buf, 0,
											buf.length)) > 0) {
										bodyOutput.write(buf, 0, len);
										bodyOutput.flush();
									}
								} finally {
									inputStream.close();
								}
								bodyOutput.flush();
								writer.append(CRLF).flush();
							}

						}
					}

					if (request.postParameter != null) {
						for (String key : request.postParameter.keySet()) {
							writer.append("--").append(boundary)
									.append(CRLF);
							writer.append(
									"Content-Disposition: form-data; name=\"")
									.append(key).append("\"").append(CRLF);
							writer.append(
									"Content-Type: text/plain; charset="
											+ "UTF-8").append(CRLF);
							writer.append(CRLF)
									.append(request.postParameter.get(key))
									.append(CRLF).flush();
						}
						// The closing boundary is written once: after the parameters when that map
						// exists, even empty, or else after the binaries.
						writer.append("--").append(boundary).append("--")
								.append(CRLF).flush();
					} else if (hasBinary) {
						writer.append("--").append(boundary).append("--")
								.append(CRLF).flush();
					}
					writer.flush();
					writer.close();
					bodyOutput.close();
				}
			}

			urlConnection.connect();
			if (request.followRedirects) {
				// Only one 301 or 302 hop is followed; the new connection from getUrlConnection
				// gets none of the headers, method or body set above.
				int respCode = urlConnection.getResponseCode();
				if (respCode == 301 || respCode == 302) {
					String newUrl = urlConnection.getHeaderField("Location");
					urlConnection.disconnect();
					urlConnection = systemHelper.getUrlConnection(newUrl,
							context, request.addMosHeaders);

					if (urlConnection == null) {
						// A missing connection for the redirect target makes getData send null
						// data.
						networkResult.unnotified = true;
						return;
					}
					urlConnection.connect();
				}
			}
			try {
				String expDate = urlConnection.getHeaderField("Expires");
				if (expDate != null) {
					// Parses dates such as "Sun, 6 Nov 1994 08:49:37 GMT" with US locale in GMT;
					// other formats leave expires null, so getDataSynchronous falls back to the
					// default expiry.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					expires = sdf.parse(expDate);
				}
			} catch (Exception ex) {
				// Ignoring such an exception. The caching validation does work
				// anyway.
			}

			// This is the Content-Encoding header, not the charset.
			encoding = urlConnection.getContentEncoding();
			mime = urlConnection.getContentType();
			if (mime != null) {
				// "text/html; charset=UTF-8" becomes "text/html".
				mime = mime.split(";")[0]; // remove encoding
			}
			Map<String, List<String>> headers = urlConnection
					.getHeaderFields();
			for (String field : headers.keySet()) {
				List<String> values = headers.get(field);
				// Only the first value of each header field is kept.
				if (values.size() > 0)
					responseHeaders.put(field, values.get(0));
			}

			SystemHelper.ProgressCallback callback = null;
			if (request.callback != null && request.callback.wantProgress()) {
				// A missing or non-numeric Content-Length only disables progress reports; the
				// download goes on.
				String str = urlConnection.getHeaderField("content-length");
				try {
					final int length = Integer.parseInt(str);
					callback = new SystemHelper.ProgressCallback() {
						@Override
						public void byteRead(int byteCount) {
							// Fraction of the content length, e.g. 512 against 2048 gives 0.25.
							request.callback
									.progress((float) byteCount / length);
						}
					};
				} catch (Exception ex) {
					Logger.e("Error during parsing the content length.", ex);
				}
			}

			statusCode = urlConnection.getResponseCode();
			// A status of 400 or more leaves bytes null yet still ends as success, so getData
			// delivers null data with that status code.
			if (statusCode < 400) {
				bytes = SystemHelper.getResponse(urlConnection, callback);
			} else {
				Logger.w("Bad Request Status Code: " + statusCode
						+ " for URL: " + url);
			}

			urlConnection.disconnect();

			// bytes could be null in the case of a bad request:
			// no need to check the data if we have nothing
			if ((statusCode < 200 || statusCode > 399) && bytes != null) {
				String contents = new String(bytes, "UTF-8");
				JSONObject job = new JSONObject(contents);
				if (job.has("redirectUrl")) {
					Logger.i("Got redirect");
					request.callback.gotRedirect(job
							.getString("redirectUrl"));
					return;
				}
			}
			// Set last inside the try, so any exception above leaves it false.
			networkResult.success = true;
		} catch (Exception ex) {
			// success stays false, so getData does not notify a second time.
			Logger.w("Download failed: %s :: %s", ex.getMessage(),
					request.url);
			if (request.callback != null) {
				request.callback.gotError(ex);
			}
			return;
		}
		
		networkResult.data = bytes;
		networkResult.encoding = encoding;
		networkResult.mime = mime;
		networkResult.expires = expires;
		networkResult.headers = responseHeaders;
		networkResult.statusCode = statusCode;
	}

	/**
	 * With neither flag set, the callback has already been told.
	 */
	private static class NetworkResult {
		boolean success = false;
		/**
		 * True when nothing was reported and the caller must send null data: a cancelled request,
		 * or a redirect target without a connection.
		 */
		boolean unnotified = false;
		byte[] data;
		String encoding;
		String mime;
		Date expires;
		int statusCode;
		Map<String, String> headers;
	}

	public static class NetworkRequest {
		String url;
		boolean isPost;
		Map<String, String> postParameter;
		Map<String, File> postBinaries;
		boolean highPriority;
		DataCallback callback;
		boolean followRedirects;
		boolean addUpdateHeaders;
		String method;
		/**
		 * Guarded by the request's monitor, shared by cancel and the check in getDataFromWeb.
		 */
		boolean cancelled = false;
		boolean addMosHeaders;
		Map<String, String> headers;

		NetworkRequest(String url, boolean isPost,
					   Map<String, String> postParameter,
					   Map<String, File> postBinaries, boolean highPriority,
					   boolean followRedirects, boolean addUpdateHeaders,
					   String method, boolean addMosHeaders, Map<String, String> headers, DataCallback callback) {
			this.url = url;
			this.isPost = isPost;
			this.postParameter = postParameter;
			this.postBinaries = postBinaries;
			this.highPriority = highPriority;
			this.callback = callback;
			this.followRedirects = followRedirects;
			this.addUpdateHeaders = addUpdateHeaders;
			this.method = method;
			this.addMosHeaders = addMosHeaders;
			this.headers = headers;
		}

		/**
		 * Mark this particular request as cancelled in order to prevent {@link NetworkManager} from starting it via the web.
		 */
		public synchronized void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Receives a request's outcome; only gotData and gotRedirect must be implemented, and progress
	 * reports are opt-in.
	 */
	public static abstract class DataCallback {
		/**
		 * Delivers the requested data (or null if something did not work) ...
		 */
		public abstract void gotData(byte[] data, String encoding,
									 String mime, Date expires, int statusCode);

		/**
		 * Reports the download progress as fraction of the content length.
		 */
		public void progress(float progress) {
		}

		/**
		 * Returns if progress will be notified.
		 */
		public boolean wantProgress() {
			// Returning true enables progress calls, which also need a numeric Content-Length.
			return false;
		}

		/**
		 * Sends an Error.
		 */
		public void gotError(Exception e) {
			Logger.e(e, "Error during network connection");
			// Failures thus reach subclasses that only override gotData, as null data with status
			// 0.
			gotData(null, null, null, null, 0);
		}

		public abstract void gotRedirect(String url);
	}
}
