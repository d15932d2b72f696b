/*
 * Edits the current user's profile. onCreate fills the form from intent extras, and a tap on the
 * sex icon flips between MALE and FEMALE. The change-avatar button opens a chooser that starts
 * either the camera, writing to PHOTO_FILE, or an image picker; onActivityResult shows the picked
 * picture and keeps it as JPEG bytes in avatar. Save posts every field, plus the Base64 avatar if
 * one was picked, to /user/edit. On success the activity returns RESULT_OK and closes.
 */
package com.bralalia.xiaohuagongchang.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.weibo.oauthv1.Base64Encoder;
import com.bralalia.xiaohuagongchang.R;
import com.bralalia.xiaohuagongchang.net.NetAPI;
import com.bralalia.xiaohuagongchang.net.RequestMethod;
import com.bralalia.xiaohuagongchang.net.TaskListener;
import com.bralalia.xiaohuagongchang.net.WsTask;
import com.bralalia.xiaohuagongchang.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.dom4j.Element;

public class EditInfoActivity extends Activity {
	/**
	 * These request codes let onActivityResult tell a camera result from a picker result.
	 */
	private final static int PHOTO_PICKED_WITH_DATA = 3021;
	private final static int CAMERA_WITH_DATA = 3023;

	/**
	 * The camera writes its capture to this file, and onActivityResult reads it back.
	 */
	private File PHOTO_FILE = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera/", "temp.png");

	private Activity context;
	private String guid;
	/** MALE or FEMALE; a tap on the sex icon switches it. */
	private String sex;
	private ImageView mAvatar, mSex;
	private EditText mBirthday, mIntro;
	/**
	 * JPEG bytes of the picked avatar; null until a pick succeeds, and only then sent on save.
	 */
	private byte[] avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user_info_layout);
		context = this;

		Intent it = getIntent();
		guid = it.getStringExtra("guid");
		sex = it.getStringExtra("sex");
		mAvatar = (ImageView) findViewById(R.id.avatar);
		Utils.loadBitMap(mAvatar, it.getStringExtra("avatarURL"), true);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(it.getStringExtra("name"));
		mBirthday = (EditText) findViewById(R.id.birthday);
		mBirthday.setText(it.getStringExtra("birthday"));
		mIntro = (EditText) findViewById(R.id.introduce);
		mIntro.setText(it.getStringExtra("intro"));
		mSex = (ImageView) findViewById(R.id.sex);
		showSex();
		mSex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any value other than "MALE", null included, becomes "MALE".
				sex = "MALE".equals(sex) ? "FEMALE" : "MALE";
				showSex();
			}
		});
		findViewById(R.id.chagne_avatar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setItems(getResources().getStringArray(R.array.select_avatar), avatarListener);
				builder.show();
			}
		});
		findViewById(R.id.save).setOnClickListener(saveListener);
		// Creates the camera folder so the capture can be written to PHOTO_FILE.
		PHOTO_FILE.getParentFile().mkdirs();
	}

	private void showSex() {
		// Any value other than "MALE" shows the female icon.
		mSex.setImageResource("MALE".equals(sex) ? R.drawable.man : R.drawable.female);
	}

	DialogInterface.OnClickListener avatarListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Item 0 of select_avatar starts the camera; any other item opens a picker that
			// accepts any image type.
			if (which == 0) {
				startActivityForResult(SendArticleActivity.getTakePickIntent(PHOTO_FILE), CAMERA_WITH_DATA);
			} else {
				Intent it = new Intent(Intent.ACTION_GET_CONTENT);
				it.setType("image/*");
				startActivityForResult(it, PHOTO_PICKED_WITH_DATA);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves both the preview and the avatar bytes unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		try {
			// Camera results are read from PHOTO_FILE, and picker results from the content URI in
			// data.
			InputStream in = requestCode == CAMERA_WITH_DATA ? new FileInputStream(PHOTO_FILE)
					: getContentResolver().openInputStream(data.getData());
			Bitmap photo = BitmapFactory.decodeStream(in);
			in.close();
			mAvatar.setImageBitmap(photo);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The image is re-encoded as JPEG at quality 100 whatever its source format. Any
			// exception in this block ends in the e_save toast.
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			avatar = baos.toByteArray();
		} catch (Exception e) {
			Toast.makeText(context, getString(R.string.e_save), Toast.LENGTH_LONG).show();
		}
	}

	View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("guid", guid);
			// The server gets lower case, so "MALE" is sent as "male".
			params.put("sex", sex.toLowerCase());
			params.put("birthday", mBirthday.getText().toString());
			params.put("introduce", mIntro.getText().toString());
			if (avatar != null) {
				// Without a picked picture the avatar field is left out of the request entirely.
				params.put("avatar", Base64Encoder.encode(avatar));
			}
			new WsTask(NetAPI.URL + "/user/edit", params, listener, context, RequestMethod.POST).requestWithLoading();
		}
	};

	TaskListener listener = new TaskListener() {
		@Override
		public void onSuccess(Element res) {
			// RESULT_OK tells the activity that opened this one that the profile was saved.
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onError(String errcontent) {
			Toast.makeText(context, getString(R.string.e_save), Toast.LENGTH_LONG).show();
		}
	};

	public void onBack(View v) {
		finish();
	}
}
