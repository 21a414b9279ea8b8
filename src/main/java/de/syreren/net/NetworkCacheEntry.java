/*
 * Describes one cached download and moves it between memory and the disk cache. The entry holds
 * the bytes, the URL, the charset, the MIME type and two time limits. Metadata goes to a ".index"
 * file and bytes to a ".cache" file, both named from SystemHelper.getSafeUrl(url) inside the
 * folder chosen by type. fromIndex rebuilds an entry with null content from the index, and
 * loadFromDisk then fills in the bytes. isValid checks the soft expiry validuntil, while isUsable
 * allows serving stale content until the optional hard limit deleteAfter.
 */
package de.syreren.net;

import android.annotation.SuppressLint;
import android.content.Context;

import com.orhanobut.logger.Logger;

import de.syreren.utils.SystemHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Map;

/**
 * Holds cache data.
 */
public class NetworkCacheEntry {
	/**
	 * Hard limit in epoch milliseconds; 0 means no limit, so isUsable then accepts stale content
	 * with no end.
	 */
	private long deleteAfter = 0;
	/**
	 * Expiry in epoch milliseconds, compared with the current time by isValid; invalidate sets it
	 * to 0.
	 */
	private long validuntil;
	private long lastAccess;
	/**
	 * Null for entries rebuilt from an index file until loadFromDisk runs.
	 */
	private byte[] content = null;
	private String url;
	private String encoding = "UTF-8";
	private String mime = "text/html";
	private String type;
	private Map<String, String> headers;

	/**
	 * Takes the expiry already in milliseconds, as read back from an index file; deleteAfter stays
	 * 0 and headers stay null.
	 */
	private NetworkCacheEntry(String url, byte[] content, long validuntil,
							  String encoding, String mime, String type) {
		this.url = url;
		this.content = content;
		this.lastAccess = new Date().getTime();
		if (encoding != null) {
			this.encoding = encoding;
		}
		if (mime != null) {
			this.mime = mime;
		}
		this.validuntil = validuntil;
		this.type = type;
	}

	/**
	 * Creates a cache entry from given values.
	 */
	public NetworkCacheEntry(String url, byte[] content, String encoding,
							 String mime) {
		this.url = url;
		this.content = content;
		this.lastAccess = new Date().getTime();
		if (encoding != null) {
			this.encoding = encoding;
		}
		if (mime != null) {
			this.mime = mime;
		}
		// The expiry is derived from the URL's extension and counted from the lastAccess time just
		// set.
		setDefaultValidity(url);
	}

	NetworkCacheEntry(String url, byte[] content, Date validuntil,
					  Date deleteAfter, String encoding, String mime,
					  String type, Map<String, String> headers) {
		this.url = url;
		this.content = content;
		this.lastAccess = new Date().getTime();
		if (encoding != null) {
			this.encoding = encoding;
		}
		if (mime != null) {
			this.mime = mime;
		}
		if (validuntil != null) {
			this.validuntil = validuntil.getTime();
		} else {
			// Without an Expires date, the extension-based default applies.
			setDefaultValidity(url);
		}
		// A null deleteAfter leaves 0, meaning no hard limit.
		if (deleteAfter != null)
			this.deleteAfter = deleteAfter.getTime();
		this.type = type;
		this.headers = headers;
	}

	NetworkCacheEntry(String url, byte[] content, Date validuntil,
					  String encoding, String mime, String type) {
		this(url, content, validuntil, null, encoding, mime, type, null);
	}

	@SuppressLint("DefaultLocale")
	private void setDefaultValidity(final String url) {
		// Expects the URL to contain a dot; the extension is everything from the last dot,
		// lowercased, so "a/B.PNG" gives ".png" and one day, while "a/b.png?x=1" gives ".png?x=1"
		// and one hour.
		String extention = url
				.substring(url.lastIndexOf("."))
				.toLowerCase();
		// check for common postfixes
		if (".jpg".equals(extention) || ".gif".equals(extention)
				|| ".png".equals(extention)) {
			// this is an image file
			// it will be valid for one day
			validuntil = lastAccess + (1000 * 60 * 60 * 24);
		} else { // everything else will be valid for one hour
			// One hour is 3,600,000 ms; the image branch adds 86,400,000 ms.
			validuntil = lastAccess + (1000 * 60 * 60);
		}
	}

	/**
	 * Returns the origin url.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns the content stored in this cache entry.
	 */
	public byte[] getContent() {
		// Reading the content refreshes lastAccess.
		lastAccess = new Date().getTime();
		return content;
	}

	private String toIndex() {
		// Four lines in the order fromIndexFile reads them back: URL, expiry milliseconds,
		// encoding, MIME type.
		return url + "\n" + validuntil + "\n" + encoding + "\n" + mime;
	}

	void saveIndexToDisk(Context ctx) {
		// The same name fromIndex derives from the URL, so index and entry stay paired; write
		// errors are only printed and the caller is not told.
		String filename = SystemHelper.getSafeUrl(url) + ".index";
		File f = SystemHelper.getCacheFile(ctx, filename, type);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			if (!f.exists())
				f.createNewFile();
			fos.write(toIndex().getBytes("UTF-8"));
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	void saveToDisk(Context ctx) {
		// Raw content bytes go to the same base name with ".cache", next to the index file.
		String filename = SystemHelper.getSafeUrl(url) + ".cache";
		File f = SystemHelper.getCacheFile(ctx, filename, type);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			if (!f.exists())
				f.createNewFile();
			fos.write(content);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	void loadFromDisk(Context ctx) {
		String filename = SystemHelper.getSafeUrl(url) + ".cache";
		File f = SystemHelper.getCacheFile(ctx, filename, type);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			if (f.exists()) {
				// The buffer is sized from the file length cast to int.
				content = new byte[(int) f.length()];
				fis.read(content);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Returns true if the validity has not expired.
	 */
	boolean isValid() {
		return new Date().getTime() <= validuntil;
	}

	/**
	 * Invalidates this cache entry.
	 */
	public void invalidate() {
		validuntil = 0;
	}

	/**
	 * Returns, if this entry may used even if invalid.
	 */
	boolean isUsable() {
		// Ignores validuntil, so an invalidated entry still counts as usable when its content is
		// non-empty and deleteAfter is 0 or not yet passed.
		return content != null && content.length > 0
				&& (deleteAfter == 0 || new Date().getTime() <= deleteAfter);
	}

	/**
	 * Returns the size needed in memory.
	 */
	public int getSize() {
		// Sums URL characters and content bytes, so content must be loaded first.
		return url.length() + content.length;
	}

	static NetworkCacheEntry fromIndexFile(Context ctx, String filename,
										   String type, String initialUrl) {
		NetworkCacheEntry nce = null;
		// Accepts a name with or without the ".index" suffix.
		if (!filename.endsWith(".index"))
			filename = filename + ".index";
		File f = SystemHelper.getCacheFile(ctx, filename, type);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			if (f.exists()) {
				byte[] buffer = new byte[(int) f.length()];
				fis.read(buffer);
				// A missing file, fewer than four lines or a non-numeric second line throws here
				// and ends in a warning and a null result.
				String[] content = new String(buffer, "UTF-8").split("\n");
				nce = new NetworkCacheEntry(content[0], null,
						Long.valueOf(content[1]), content[2], content[3], type);
			}
		} catch (Exception e) {
			Logger.w("Disk cache index file invalid: "
					+ (initialUrl == null ? filename : initialUrl));
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return nce;
	}

	static NetworkCacheEntry fromIndex(Context ctx, String url, String type) {
		// Passing the URL makes the warning show it instead of the derived file name.
		return fromIndexFile(ctx, SystemHelper.getSafeUrl(url), type, url);
	}

	public String getMime() {
		return mime;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	long getValiduntil() {
		return validuntil;
	}

	Map<String, String> getHeaders() {
		return headers;
	}
}
