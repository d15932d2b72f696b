/*
 * Lets the user write a short post, optionally attach one image from the camera or the gallery,
 * and post both to the server. addPic opens a two-item chooser, and the choice starts either the
 * camera app writing into PHOTO_FILE or a picker returning a content URI. onActivityResult decodes
 * whichever image comes back, shows it in mPic, and re-encodes it as JPEG into img, replacing any
 * earlier picture. send checks the text length, adds the guid from the launching intent and the
 * Base64 image if there is one, and posts through WsTask. The screen closes only when listener
 * reports success.
 */
package com.bralalia.xiaohuagongchang.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.dom4j.Element;

public class SendArticleActivity extends Activity {

    private final static int PHOTO_REQUEST_CUT = 3;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so that a
     * gallery pick and a camera shot are handled differently.
     */
    private final static int PHOTO_PICKED_WITH_DATA = 3021;
	private final static int CAMERA_WITH_DATA = 3023;

	/**
	 * Fixed path the camera app is told to write to, so every capture overwrites the same file.
	 * onActivityResult reads the image back from here rather than from the result intent.
	 */
	private File PHOTO_FILE = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera/", "temp.png");

	private ImageView mPic;

	private Activity context;

	private Bitmap photo;

	private EditText mContent;

	private String guid;
	
	/**
	 * JPEG bytes of the latest chosen image. It stays null until a pick succeeds, and send adds
	 * the picture parameter only when it is non-null.
	 */
	private byte[] img; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_article_activity_layout);
		context = this;

		mPic = (ImageView) findViewById(R.id.add_pic);

		// Sent unchanged with the post; it is null if the launching intent has no such extra.
		guid = getIntent().getStringExtra("guid");

		mContent = (EditText) findViewById(R.id.content);

		// Makes sure the camera directory exists before the camera app is asked to write
		// PHOTO_FILE there; if it already exists, mkdirs just returns false.
		PHOTO_FILE.getParentFile().mkdirs();
	}

	public void onBack(View view) {
		finish();
	}

	public void addPic(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Order in the string array matters: avatarListener treats index 0 as the camera and every
		// other index as the gallery.
		builder.setItems(this.getResources().getStringArray(R.array.select_avatar), avatarListener);
		builder.show();
	}

	DialogInterface.OnClickListener avatarListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				doTakePhoto();
			} else {
				doPickPhotoFromGallery();
			}

		}
	};

	protected void doPickPhotoFromGallery() {
		try {
			Intent it = new Intent();
			it.setType("image/*");
			it.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(it, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 4);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 400);
		intent.putExtra("return-data", true);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results fall through untouched, so any earlier photo and img stay in
		// place.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PHOTO_REQUEST_CUT:
				if (data != null && resultCode == RESULT_OK) {
					setImageView(data);
				}
				break;
			case PHOTO_PICKED_WITH_DATA:
				if (data != null && resultCode == RESULT_OK) {
					try {
						Uri tempData = data.getData();
						if (tempData != null) {
							try {
								// The picker hands back a content URI rather than a file path, so
								// the bytes are read through the ContentResolver. A non-image
								// stream decodes to null, compress then throws, and the catch
								// shows the save-failed toast.
								InputStream in = getContentResolver().openInputStream(tempData);
								photo = BitmapFactory.decodeStream(in);
								in.close();
								mPic.setImageBitmap(photo);

								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
								img = baos.toByteArray();
							} catch (Exception e) {
								Toast.makeText(context, getString(R.string.e_save), Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case CAMERA_WITH_DATA:
			    try {
                    // The camera result carries no bitmap because EXTRA_OUTPUT was set, so the
                    // image is read back from PHOTO_FILE.
                    FileInputStream in = new FileInputStream(PHOTO_FILE);
                    photo = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A null bitmap means nothing decodable was read; stopping here keeps compress
                // from being called on null.
                if (photo == null) {
                    Toast.makeText(context, getString(R.string.e_save), Toast.LENGTH_LONG).show();
                    break;
                }
                
                mPic.setImageBitmap(photo);
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 keeps compression loss low, and the new bytes replace any earlier
                // img.
                photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                img = baos.toByteArray();
				break;
			}
		}
	}

	/**
	 * 保存裁剪之后的图片数据
	 * 
	 * @param picdata
	 */
	private void setImageView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			photo = extras.getParcelable("data");
			mPic.setImageBitmap(photo);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			img = baos.toByteArray();
		}
	}

	private void startPhotoZoom(Uri uri) {
		Intent it = new Intent("com.android.camera.action.CROP");
		it.setDataAndType(uri, "image/*");
		it.putExtra("crop", "true");
		it.putExtra("return-data", true);
		it.putExtra("noFaceDetection", true);
		startActivityForResult(it, PHOTO_PICKED_WITH_DATA);
	}

	private byte[] getBitmapByte(Bitmap photo) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	protected void doCropPhoto(File file) {
		try {
			Intent intent = getCropImageIntent(Uri.fromFile(file));
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 4);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 400);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);
		return intent;
	}

	protected void doTakePhoto() {
		try {
			Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera stores the full-size image in PHOTO_FILE instead of
			// returning a small thumbnail in the result.
			it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(PHOTO_FILE));
			startActivityForResult(it, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static Intent getTakePickIntent(File file) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	public void send(View view) {
		String content = mContent.getText().toString();
		TextView e = (TextView) findViewById(R.id.e);
		// Text shorter than 4 characters, for example "abc" with length 3, shows the error view
		// and sends nothing.
		if (Utils.isEmpty(content) || content.length() < 4) {
			e.setVisibility(View.VISIBLE);
		} else {
			e.setVisibility(View.GONE);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("guid", guid);
			if (img != null) {
				// Request parameters are strings, so the JPEG bytes travel as Base64 text in the
				// picture field.
				params.put("picture", Base64Encoder.encode(img));
			}
			params.put("content", content);
			// Posted with a loading indicator; the outcome arrives in listener.
			WsTask task = new WsTask(NetAPI.URL + "/article/appSend", params, listener, context, RequestMethod.POST);
			task.requestWithLoading();
		}
	}

	TaskListener listener = new TaskListener() {
		@Override
		public void onSuccess(Element res) {
			Toast.makeText(context, getString(R.string.send_article_ok), Toast.LENGTH_LONG).show();
			// The screen closes only on success; after an error the text and image stay so the
			// user can send again.
			finish();
		}

		@Override
		public void onError(String errcontent) {
			Toast.makeText(context, getString(R.string.e_save), Toast.LENGTH_LONG).show();
		}
	};
}
