/*
 * Shared helpers for the app. They check the network state, read and write string settings in the
 * "user" preferences file, and read the app version and device id. They also fetch pictures and
 * the update package over HTTP on background threads. Both download paths go through fetch, which
 * reads a URL fully into memory, and save, which writes bytes to a file. The results are handed
 * back to the main thread, either through a Handler on the main looper or through runOnUiThread.
 */
package com.bralalia.xiaohuagongchang.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Toast;

import com.bralalia.xiaohuagongchang.R;
import com.bralalia.xiaohuagongchang.net.NetAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	private static final String PREFERENCES = "user";

	public static boolean isOpenNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// offline.
		return info != null && info.isConnected();
	}

	public static void notNet(Context context) {
		Toast.makeText(context, context.getString(R.string.no_net), Toast.LENGTH_SHORT).show();
	}

	public static void setProperty(Context context, String key, String value) {
		// commit writes before returning, and every key shares the one "user" preferences file.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String getProperty(Context context, String key) {
		// A missing key yields "" rather than null, so callers test the result with isEmpty.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
	}

	public static String getGuid(Context context) {
		return getProperty(context, "guid");
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static float getAppVersion(Context context) {
		try {
			// A versionName of "1.2" gives 1.2f; "1.2.3", or any other text that cannot be parsed,
			// gives 0.
			return Float.parseFloat(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String nowDate() {
		// The pattern has minute precision on a 24-hour clock, in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** Avatars and article pictures are fetched alike. */
	public static void loadBitMap(ImageView view, String url, boolean isAvatar) {
		// No file is kept here; the picture is only shown.
		load(view, url, null);
	}

	/** With keep, the avatar is also kept as the logged-in user's, for AvatarUtil. */
	public static void loadAvatar(Activity context, ImageView view, String url, boolean keep) {
		// With keep, the bytes are written to the avatar file named by the stored guid preference.
		load(view, url, keep ? AvatarUtil.avatarFile(getGuid(context)) : null);
	}

	private static void load(final ImageView view, final String url, final File keep) {
		// A null or empty URL returns at once and leaves the view as it was.
		if (isEmpty(url)) {
			return;
		}
		if (view != null) {
			// The tag is set on the calling thread before the download starts, so a later call for
			// the same view replaces it and the earlier result is dropped.
			view.setTag(url);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = fetch(url);
					if (keep != null) {
						// The file is written before decoding, so the bytes are kept even when
						// they do not decode to a bitmap.
						save(data, keep);
					}
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (view != null && bitmap != null) {
						// Views may only be changed on the main thread, so the bitmap is posted to
						// the main looper.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// A recycled row may have been given another picture meanwhile.
								if (url.equals(view.getTag())) {
									view.setImageBitmap(bitmap);
								}
							}
						});
					}
				} catch (IOException e) {
					// Only IOException is caught; after one, the view keeps its current image.
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static void downloadAndInstal(final Activity context) {
		Toast.makeText(context, context.getString(R.string.start_download), Toast.LENGTH_SHORT).show();
		final File apk = new File(Environment.getExternalStorageDirectory(), "xiaohuagongchang/update.apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = true;
				try {
					// The whole package is fetched into memory and then written over any earlier
					// update.apk.
					save(fetch(NetAPI.URL + "/appDownload"), apk);
				} catch (IOException e) {
					ok = false;
				}
				final boolean downloaded = ok;
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (downloaded) {
							Intent it = new Intent(Intent.ACTION_VIEW);
							it.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							// NEW_TASK lets the installer start on its own task.
							it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(it);
						} else {
							Toast.makeText(context, context.getString(R.string.e_download), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}

	private static byte[] fetch(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The body is copied in chunks of up to 8192 bytes; a 20000-byte body takes reads of
			// 8192, 8192 and 3616.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void save(byte[] data, File file) throws IOException {
		// Missing folders are created first, and an existing file is overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
