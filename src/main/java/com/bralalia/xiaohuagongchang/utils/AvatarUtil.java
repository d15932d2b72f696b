package com.bralalia.xiaohuagongchang.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * The logged-in user's avatar, kept as a file named by the user's guid.
 */
public class AvatarUtil {

	public static File avatarFile(String guid) {
		return new File(Environment.getExternalStorageDirectory(), "xiaohuagongchang/avatar/" + guid);
	}

	public static Bitmap loadAvatar(String guid) {
		File file = avatarFile(guid);
		if (Utils.isEmpty(guid) || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}
}
