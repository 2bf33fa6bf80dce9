/*
 * Drives a repair-request form where the user picks one of their rooms, a repair type for that
 * room's cell, an appointment time and up to five photos, then submits. On start, findview wires
 * the views and an AsyncTask loads the rooms; choosing a room starts another task that loads
 * repair types for its cellid. Photos come from the album or the camera and pass through
 * ClipImageActivity for cropping. Each one is then saved as a JPEG and uploaded, and the returned
 * path and id are appended to the parallel static lists listdrawable and list_id that feed the
 * image grid. The submit button checks room, type and time, joins the picture ids and posts
 * everything in a final task that closes the activity on success.
 */
package com.fenlenia.dgj.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fenlenia.dgj.activity.AlbumsActivity;
import com.fenlenia.dgj.activity.Imagefangda_addbaoxiu_dilage;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.UserInfo;
import com.fenlenia.dgj.activity.Wuyeguanlibaoxiumain_activity;
import com.fenlenia.dgj.adapter.Wuyebaoxiu_adapter;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.ClipImageActivity;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.CustomMultiPartEntity;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Woyaobaoxiu_fragent extends Fragment {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult;
	 * CROP_IMAGE is also compared there with the returned result code.
	 */
	public final static int GET_IMAGE_BY_CAMERA = 5001;
	public final static int GET_IMAGE_FROM_PHONE = 5002;
	public final static int CROP_IMAGE = 5003;
	private DGJApplication dgjApplication;
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	private static final int PHOTO_REQUEST_CAMERA = 11;// 相机
	private static final int PHOTO_REQUEST_GALLERY = 12;// 图库
	private static final int PHOTO_REQUEST_CUT = 13;// 裁剪
	private static int START_YEAR = 1990, END_YEAR = 2100;
	private EditText et_baoxiu;
	private Button btn_baoxiu;
	/**
	 * Rooms loaded by fangwuxinxi; each IMMessage holds the room id in applyNum, its cellid in
	 * applyType and its display name in applyName.
	 */
	private List<IMMessage> list;
	/**
	 * Repair types for the selected cell, filled by baoxiuleixin with the type id in applyNum and
	 * its label in applyName.
	 */
	private List<IMMessage> list_baoxiu;
	/**
	 * timeesp holds the chosen appointment as yyyy-MM-dd HH:mm, or is emptied after a rejected
	 * pick; submission requires it to be non-empty.
	 */
	private String time, timeesp;
	private View contentview;
	private ListView listview, listview_baoxiu;
	private Dialog dialog;
	private AlertDialog.Builder builder_baoxiu;
	private TextView tv_time;
	private View popupWindowView;
	private PopupWindow popupWindow;
	private LoginConfig loginConfig;
	private View view_time;
	private TextView tv_baoxiu, tv_fangwu;
	private CustomProgressDialog cpd2;
	private View view_add;
	private GridView gv_addimage;
	/**
	 * Uploaded image paths and their server ids, kept index-aligned: entries are appended together
	 * after each upload and removed together in removeImage. Static so removeImage can reach them
	 * without an instance.
	 */
	static List<String> listdrawable = null;
	static List<String> list_id;
	/**
	 * Byte length of the multipart body, read by the progress listener to turn bytes sent into a
	 * percentage.
	 */
	private long totalSize;
	private File photoFile;
	private static BaoXiuTouSuImage_adapter image_adapter;
	public final String TAG = "Woyaobaoxiu_fragent";
	/**
	 * Starts at 1 and grows by one per successful upload; the value 1 marks that the grid adapter
	 * still has to be created, and values above 4 make the add button refuse.
	 */
	private int page = 1;
	private InputMethodManager inputMethodManager;
	private LinearLayout view_fangwuxinxi;
	private LinearLayout view_baoxiu;
	private String img_path;
	public Bitmap bmp = null;
	public Uri imageUriFromCamera = null;
	/**
	 * tupianid is the comma-joined list of uploaded picture ids and content the URL-encoded
	 * description; both are built just before submission.
	 */
	private String tupianid = "";
	private String content = "";
	/**
	 * roomid and cellid come from the chosen room and taypid from the chosen repair type; an empty
	 * string means not yet chosen.
	 */
	private String roomid = "";
	private String cellid = "";
	private String taypid = "";

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated view is kept in a field and reused, so a later call returns the same view
		// tree instead of inflating a new one.
		if (this.contentview == null) {
			this.contentview = inflater.inflate(
					R.layout.woyaobaoxiu_fragement, null);

		}
		return this.contentview;
	}

	/**
	 * Shows the loaded rooms in a list dialog. Picking a room whose room id or cellid differs from
	 * the current one clears the chosen repair type, because types belong to a cell. The room then
	 * becomes current and the types for its cellid are fetched again.
	 */
	protected void showroomDialog() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.wuyetishi_dialoge, null);
		TextView tv_text = (TextView) layout
				.findViewById(R.id.tv_fangwubaoxiu);
		listview = (ListView) layout.findViewById(R.id.lv_userroom);
		// show() runs first so the content view set next replaces the dialog's default layout
		// rather than being overwritten when the dialog is created.
		final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(layout);
		tv_text.setText("房产信息：");
		Wuyebaoxiu_adapter adapter = new Wuyebaoxiu_adapter(getActivity(),
				list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Taps for which AndroidTool.isFastDoubleClick returns true are ignored; the same
				// guard wraps most handlers here so one tap is not handled twice.
				if (!AndroidTool.isFastDoubleClick()) {
				if (!roomid.equals(list.get(position).getapplyNum())
						|| !cellid.equals(list.get(position).getapplyType())) {
					taypid = "";
					tv_baoxiu.setText("");
					tv_baoxiu.setHint("请选择报修类型");
				}
				roomid = list.get(position).getapplyNum();
				cellid = list.get(position).getapplyType();
				tv_fangwu.setText(list.get(position).getapplyName());
				// Types are reloaded on every pick, even when the same room is chosen again.
				new baoxiuleixin().execute("");
				dialog.dismiss();
			}
		}
		});
	}

	/******************** start popup 图像采集 ****************************/
	protected void SelectPicPopupWindow() {

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupWindowView = inflater.inflate(R.layout.popupwindow_photo, null);
		popupWindow = new PopupWindow(popupWindowView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		// A background drawable is set so the focusable popup can be dismissed by touching outside
		// it or pressing back.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		TextView tv_gallery = (TextView) popupWindowView
				.findViewById(R.id.layout_gallery);
		TextView tv_photo = (TextView) popupWindowView
				.findViewById(R.id.layout_photo);
		Button canel_btn = (Button) popupWindowView
				.findViewById(R.id.tv_exit_canel);

		tv_gallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					int currentapiVersion = Build.VERSION.SDK_INT;
					Intent intent;
					intent = new Intent(getActivity(), AlbumsActivity.class);
					startActivityForResult(intent, GET_IMAGE_FROM_PHONE);
					// The shared album selection is cleared after launching the album, so
					// onActivityResult only crops when AlbumsActivity stores a new pick.
					UserInfo.photoImage = null;
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindowView = null;
						popupWindow = null;
					}
				}
			}
		});
		tv_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					if (hasSdcard()) {
						imageUriFromCamera = null;
						// A new MediaStore row is created first; the camera writes the photo to
						// that Uri, which onActivityResult later queries for the file path.
						imageUriFromCamera = createImagePathUri(90);
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriFromCamera);
						startActivityForResult(intent, GET_IMAGE_BY_CAMERA);
					} else {
						showToast("当前没有SD卡可以存储图片");
					}

					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindowView = null;
						popupWindow = null;
					}
				}
			}
		});
		canel_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindowView = null;
						popupWindow = null;
					}
				}
			}
		});
		// The submit button serves as the anchor view; with MATCH_PARENT size and CENTER gravity
		// the popup covers the window.
		popupWindow.showAtLocation(btn_baoxiu, Gravity.CENTER, 0, 0);
	}

	public void openWirelessSet() {
		ToastUtils.showToast(getActivity(),
				getResources().getString(R.string.network_not_connected));
	}
  /**
   * 隐藏键盘
   */
	private void yingchangkey(){
     // Hides the keyboard using the decor view's window token; peekDecorView gives null when the
     // window has no decor yet, and then nothing is done.
     View view = getActivity().getWindow().peekDecorView();
		 if (view != null) {
		 InputMethodManager  inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
       }
	}
	/**
	 * Routes picture results into cropping. An album result is handled whatever the result code,
	 * as long as UserInfo.photoImage was set; a camera result is handled only when not cancelled.
	 * Both pass the file path and its EXIF rotation to ClipImageActivity under CROP_IMAGE. Cropped
	 * bytes come back in the "bitmap" extra and are accepted only when the returned result code
	 * itself equals CROP_IMAGE.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == GET_IMAGE_FROM_PHONE){
			if (UserInfo.photoImage!=null){
				String imgPath = UserInfo.photoImage.getImagePath();
				int degree = readPictureDegree(UserInfo.photoImage.getImagePath());
				Intent in = new Intent(getActivity(), ClipImageActivity.class);
			    in.putExtra("degree", degree);
				in.putExtra("imgPath", imgPath);
				startActivityForResult(in, CROP_IMAGE);
			}
		}

		if (resultCode != Activity.RESULT_CANCELED) {
			if (intent != null
					&& resultCode == CROP_IMAGE
					&& intent.getByteArrayExtra("bitmap") != null) {
				getImageToView(intent.getByteArrayExtra("bitmap"));
			}
			switch (requestCode) {
			case GET_IMAGE_BY_CAMERA:
				if (imageUriFromCamera != null) {
					// The Uri made by createImagePathUri is queried, and column index 1 of its
					// first row is taken as the file path.
					Cursor cursor = getActivity().getContentResolver().query(
							imageUriFromCamera, null, null, null, null);
					cursor.moveToFirst();
					String imgPath = cursor.getString(1); // 图片文件路径
					int degree = readPictureDegree(imgPath);
					cursor.close();
					Intent in = new Intent(getActivity(), ClipImageActivity.class);
				    in.putExtra("degree", degree);
					in.putExtra("imgPath", imgPath);
					startActivityForResult(in, CROP_IMAGE);
				}
				break;
			}
			// The super call is reached only for results that were not cancelled.
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Turns cropped JPEG bytes into a file and starts its upload. The previous bitmap is recycled
	 * first so only one decoded copy is held. The file goes to /sdcard/dgj/ as dgj_ plus the
	 * yyyyMMdd_HHmmss time and .jpg, written at JPEG quality 80. photoFile is set before
	 * UploadAvatar runs because the task reads it; with no network only a toast appears and
	 * nothing is uploaded.
	 */
	private void getImageToView(byte[] data) {
		String imageName;
		SimpleDateFormat timeFormatter = new SimpleDateFormat(
				"yyyyMMdd_HHmmss", Locale.CHINA);
		long time = System.currentTimeMillis();
		imageName = "dgj_" + timeFormatter.format(new Date(time))
				+ ".jpg";
		if (data != null) {
			if (this.bmp != null) {
				this.bmp.recycle();
				this.bmp = null;
			}
			bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			// 保存
			FileOutputStream outStream = null;
			File file = new File("/sdcard/dgj/");
			// mkdirs creates the folder when missing and simply returns false when it already
			// exists.
			file.mkdirs();
			String fileName = "/sdcard/dgj/" + imageName;

			try {
				outStream = new FileOutputStream(fileName);
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (outStream != null) {
						outStream.flush();
						outStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			photoFile = new File(fileName);
			if (validateInternet()) {
				UploadAvatar gTask = new UploadAvatar();

				gTask.execute();
			}
		}

	}

	/**
	 * Inserts an empty image row into MediaStore and returns its Uri for the camera to write into.
	 * The display name is the yyyyMMdd_HHmmss time, the orientation column is preset to 90 and the
	 * taken time is the current millis. The external collection is used when storage is mounted,
	 * otherwise the internal one.
	 */
	private Uri createImagePathUri(int op) {
		Uri imageFilePath = null;
		String status = Environment.getExternalStorageState();
		String imageName;
		SimpleDateFormat timeFormatter = new SimpleDateFormat(
				"yyyyMMdd_HHmmss", Locale.CHINA);
		long time = System.currentTimeMillis();
		imageName = timeFormatter.format(new Date(time));
        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 90);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			imageFilePath = getActivity().getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			imageFilePath = getActivity().getContentResolver().insert(
					MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
		}
		return imageFilePath;
	}

	/**
	 * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED. In every
	 * other case, including a missing service or an empty list, it shows the not-connected toast
	 * and returns false, so callers need no message of their own.
	 */
	public boolean validateInternet() {
		ConnectivityManager cwjManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cwjManager != null) {
			NetworkInfo[] infos = cwjManager.getAllNetworkInfo();
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} else {
			openWirelessSet();
			return false;
		}
		openWirelessSet();
		return false;
	}

	/**
	 * Converts the EXIF orientation tag to a clockwise rotation in degrees: ROTATE_90, ROTATE_180
	 * and ROTATE_270 give 90, 180 and 270. Any other value gives 0, including a missing tag (read
	 * as NORMAL) and mirrored orientations. An unreadable file also gives 0, since the IOException
	 * is only printed.
	 */
	public int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * Writes the bitmap as a full-quality JPEG to /sdcard/dgj/, named by the yyyyMMdd_HHmmss time,
	 * and returns that path.
	 */
	private String saveCroppedImage(Bitmap bitmap) {
		String imageName;
		SimpleDateFormat timeFormatter = new SimpleDateFormat(
				"yyyyMMdd_HHmmss", Locale.CHINA);
		long time = System.currentTimeMillis();
		imageName = timeFormatter.format(new Date(time));
		// 保存
		FileOutputStream outStream = null;
		File file = new File("/sdcard/dgj/");
		file.mkdirs();
		String fileName = "/sdcard/dgj/" + imageName + ".jpg";
		try {
			outStream = new FileOutputStream(fileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (outStream != null) {
					outStream.flush();
					outStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fileName;
	}

	public void showToast(String msg) {
		ToastUtils.showToast(getActivity(), msg);
	}

	/**
	 * Asks the system crop activity for a square 320 by 320 crop of the given image, returned
	 * inline as data, under request code PHOTO_REQUEST_CUT.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	public boolean hasSdcard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public boolean hasLocationNetWork() {
		LocationManager locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		} else {
			return false;
		}
	}

   //报修类型
	private void showbaoxiudialog() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.wuyebaoxiuleixing_dialoge, null);
		listview_baoxiu = (ListView) layout.findViewById(R.id.lv_wuyebaoxiu);
		final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(layout);
		Wuyebaoxiu_adapter wuyebaoxiu_adapter = new Wuyebaoxiu_adapter(
				getActivity(), list_baoxiu);
		listview_baoxiu.setAdapter(wuyebaoxiu_adapter);
		listview_baoxiu.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!AndroidTool.isFastDoubleClick()) {
				taypid = list_baoxiu.get(position).getapplyNum();
				tv_baoxiu.setText(list_baoxiu.get(position).getapplyName());
				dialog.dismiss();
			}
		}
		});

	}

	@SuppressWarnings("static-access")
	private void findview() {
		ToastUtils.Log_e(TAG, "***************findview***************");
		dgjApplication = (DGJApplication) getActivity().getApplication();
		loginConfig = dgjApplication.getLoginConfig();
		listdrawable = new ArrayList<String>();
		list_id = new ArrayList<String>();
		list_baoxiu = new ArrayList<IMMessage>();
		list = new ArrayList<IMMessage>();
		inputMethodManager = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
		et_baoxiu = (EditText) this.contentview
				.findViewById(R.id.et_baoxiu_content);
		btn_baoxiu = (Button) this.contentview.findViewById(R.id.btn_baoxiu_tijiao);
		view_fangwuxinxi = (LinearLayout) this.contentview.findViewById(R.id.rl_fangwuxinxi_view);
		view_time = this.contentview.findViewById(R.id.rl_time_view);
		view_add = this.contentview.findViewById(R.id.iv_addimage);
		gv_addimage = (GridView) this.contentview.findViewById(R.id.gv_add_imageview);
		tv_fangwu = (TextView) this.contentview.findViewById(R.id.tv_fangwuleixin_text);
		view_baoxiu = (LinearLayout) this.contentview.findViewById(R.id.rl_baoxiu_leibie);
		tv_baoxiu = (TextView) this.contentview.findViewById(R.id.tv_baoxiu_leixing);
		tv_time = (TextView) this.contentview.findViewById(R.id.tv_time_text);
		et_baoxiu.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(et_baoxiu.getWindowToken(), 0);
		// Rooms are fetched at once so the room dialog has data; until the task finishes, that
		// dialog shows an empty list.
		new fangwuxinxi().execute("");
		et_baoxiu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
				      View view= getActivity().getWindow().peekDecorView();
						InputMethodManager  inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						// SHOW_FORCED opens the keyboard on each tap of the description field.
						inputmanger.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			    }
			}
		});
		gv_addimage.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (!AndroidTool.isFastDoubleClick()) {
				yingchangkey();
				Intent intent = new Intent();
				intent.setClass(getActivity(),
						Imagefangda_addbaoxiu_dilage.class);
				// The position and the image path at that position are passed to the
				// enlarged-image screen.
				intent.putExtra("position", position);
				intent.putExtra("url",
						Woyaobaoxiu_fragent.listdrawable.get(position));
				startActivity(intent);

			}
		}
		});
		view_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
				// Resets the shared upload percentage, so isUploaded reports true before a new
				// pick.
				Wuyeguanlibaoxiumain_activity.Uploaded = 0;
				yingchangkey();
				// With page starting at 1, four successful uploads make it 5, and this button then
				// refuses more. After the first upload the button is hidden anyway, and further
				// images are added from the grid's add tile.
				if (page > 4) {
					Toast.makeText(getActivity(), "最多只能上传5张图片",
							Toast.LENGTH_SHORT).show();
				} else {
					SelectPicPopupWindow();
				}
			    }
			}
		});
		view_time.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
				yingchangkey();
				showDateTimePicker();
			}
		}
		});
		btn_baoxiu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
				yingchangkey();
				// Checks run in the order room, type, time, and the first missing one is named in
				// a toast; nothing is sent until all three are set.
				if (roomid != null && !roomid.equals("")) {
					if (taypid != null && !taypid.equals("")) {
						if (timeesp != null && !timeesp.equals("")) {
							String conStr;
							// An empty description is replaced by a fixed placeholder text, so the
							// question field is never blank.
							if (et_baoxiu.getText().toString().equals("")
									|| et_baoxiu.getText().toString() == null) {
								conStr = "无内容";
							} else {
								conStr = et_baoxiu.getText().toString();
							}
							try {
								// The text is URL-encoded here as UTF-8 before it goes out as a
								// form value.
								content = URLEncoder.encode(conStr, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							if (list_id != null || list_id.size() > 0) {
								// Joins ids with commas; for example, list_id ["7","9"] gives
								// "7,9". When list_id is empty the loop does not run, and tupianid
								// keeps whatever it held before.
								for (int i = 0; i < list_id.size(); i++) {
									if (i == 0) {
										tupianid = list_id.get(i);
									} else {
										tupianid = tupianid + "," + list_id.get(i);
									}
								}
							}
							new baoxiutijiao().execute("");
						} else {
							Toast.makeText(getActivity(), "请选择预约时间",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity(), "请选择报修类型",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), "请选择房产信息",
							Toast.LENGTH_SHORT).show();
				}
			  }
			}
		});

		view_baoxiu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
				yingchangkey();
				// Repair types depend on the cell, so the type dialog needs a room first and a
				// non-empty type list from baoxiuleixin.
				if (cellid.equals("") || cellid == null) {
					Toast.makeText(getActivity(), "请先选择您的房产信息",
							Toast.LENGTH_SHORT).show();
				} else {
					if(list_baoxiu.size() < 1){
						Toast.makeText(getActivity(), "暂时没有报修类型，请联系物业",
								Toast.LENGTH_SHORT).show();
					}else{
						showbaoxiudialog();	
					}	
				}
			  }
			}
		});

		view_fangwuxinxi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
				yingchangkey();
				showroomDialog();
			}
		}
		});
		// Hides the keyboard for the focused view unless the window's soft input mode is already
		// STATE_HIDDEN.
		if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN){
			  if(getActivity().getCurrentFocus()!=null)
	             inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	         }
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ToastUtils.Log_e(TAG, "***************onActivityCreated***************");
		// findview runs here because it needs getActivity() for the application, the system
		// services and the window.
		findview();
	}

	/**
	 * Gives every NumberPicker found in the time picker a fixed 100 pixel width with 10 pixel side
	 * margins, so the columns fit the dialog.
	 */
	private void resizeTimerPicker(TimePicker tp) {
		List<NumberPicker> npList = findNumberPicker(tp);
		for (NumberPicker np : npList) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 0, 10, 0);
			np.setLayoutParams(params);
		}
	}

	/**
	 * Applies the same width and margins as resizeTimerPicker to the date picker's columns.
	 */
	private void resizeTimerPicker2(DatePicker tp) {
		List<NumberPicker> npList = findNumberPicker(tp);
		for (NumberPicker np : npList) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 0, 10, 0);
			np.setLayoutParams(params);
		}
	}

	/**
	 * Collects NumberPicker children depth first. When a nested LinearLayout yields any pickers,
	 * that result is returned at once and pickers gathered at the current level are dropped, so
	 * the result is the first group of sibling pickers found. A null or empty group gives an empty
	 * list.
	 */
	private List<NumberPicker> findNumberPicker(ViewGroup viewGroup) {
		List<NumberPicker> npList = new ArrayList<NumberPicker>();
		if (null != viewGroup) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View child = viewGroup.getChildAt(i);
				if (child instanceof NumberPicker) {
					npList.add((NumberPicker) child);
				} else if (child instanceof LinearLayout) {
					List<NumberPicker> result = findNumberPicker((ViewGroup) child);
					if (result.size() > 0) {
						return result;
					}
				}
			}
		}
		return npList;
	}
	
	/**
	 * Makes each picker's inner EditText non-focusable and centred, with size 10 text, so values
	 * change only by scrolling.
	 */
	private void setNumberPickerTextSize(ViewGroup viewGroup) {
		List<NumberPicker> npList = findNumberPicker(viewGroup);
		if (npList != null) {
			for (NumberPicker np : npList) {
				EditText et = findEditText(np);
				et.setFocusable(false);
				et.setGravity(Gravity.CENTER);
				et.setTextSize(10);
			}
		}
	}
	
	/**
	 * Returns the first direct EditText child of the picker, or null when there is none or the
	 * picker is null.
	 */
	private EditText findEditText(NumberPicker np) {
		if (null != np) {
			for (int i = 0; i < np.getChildCount(); i++) {
				View child = np.getChildAt(i);
				if (child instanceof EditText) {
					return (EditText) child;
				}
			}
		}
		return null;
	}

	@SuppressLint("InflateParams")
	private void showDateTimePicker() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.time_layout, null);
		final DatePicker dp = (DatePicker) layout.findViewById(R.id.dp_time2);
		final TimePicker timepicker = (TimePicker) layout.findViewById(R.id.timepicker);
		timepicker.setIs24HourView(true);
		timepicker.setCurrentHour(hour + 1);
		resizeTimerPicker(timepicker);
		resizeTimerPicker2(dp);

		// 隐藏日期选择器中的年份
		if (dp != null) {
			// Reaches into the DatePicker's internal layout (first child, then its first child)
			// and hides that view's first child, which is taken as the year column.
			ViewGroup rootLayout = (ViewGroup) dp.getChildAt(0);
			ViewGroup llFirst = (ViewGroup) rootLayout.getChildAt(0);
			llFirst.getChildAt(0).setVisibility(View.GONE);
		}
		Button btn_sure = (Button) layout
				.findViewById(R.id.btn_datetime_sure);
		ImageView btn_cancel = (ImageView) layout
				.findViewById(R.id.btn_datetime_cancel);
		final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(layout);
		btn_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The current time is formatted to the minute, so comparing against it treats any
				// pick within the current minute as not in the future.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date curDate = new Date(System.currentTimeMillis());
				String str = formatter.format(curDate);
				DecimalFormat dformat = new DecimalFormat("00");
				Log.i(TAG, "time:" + str);
				SimpleDateFormat dateformat = new SimpleDateFormat("yyyy");//可以方便地修改日期格式
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date now = new Date(System.currentTimeMillis());
				Calendar c1 = Calendar.getInstance();
				Calendar c2 = Calendar.getInstance();
				String year = dateformat.format(now);
				// DatePicker months start at 0, hence the +1.
				int month = dp.getMonth() + 1;
				int day = dp.getDayOfMonth();
				int h = timepicker.getCurrentHour();
				int m = timepicker.getCurrentMinute();
				// The nested branches zero-pad month, day, hour and minute to two digits; for
				// example, month 3, day 15, hour 9 and minute 5 give year + "-03-15 09:05". The
				// result always has the 16-character form yyyy-MM-dd HH:mm that baoxiutijiao
				// splits.
				if (month < 10) {
					if (day < 10) {
						if (h < 10) {
							if (m < 10) {
								timeesp = year + "-0" + month + "-0" + day + " 0" + h + ":0" + m;
							} else {
								timeesp = year + "-0" + month + "-0" + day + " 0" + h + ":" + m;
							}
						} else {
							if (m < 10) {
								timeesp = year + "-0" + month + "-0" + day + " " + h + ":0" + m;
							} else {
								timeesp = year + "-0" + month + "-0" + day + " " + h + ":" + m;
							}

						}
					} else {
						if (h < 10) {
							if (m < 10) {
								timeesp = year + "-0" + month + "-" + day + " 0" + h + ":0" + m;
							} else {
								timeesp = year + "-0" + month + "-" + day + " 0" + h + ":" + m;
							}
						} else {
							if (m < 10) {
								timeesp = year + "-0" + month + "-" + day + " " + h + ":0" + m;
							} else {
								timeesp = year + "-0" + month + "-" + day + " " + h + ":" + m;
							}
						}
					}
				} else {
					if (day < 10) {
						if (h < 10) {
							if (m < 10) {
								timeesp = year + "-" + month + "-0" + day + " 0" + h + ":0" + m;
							} else {
								timeesp = year + "-" + month + "-0" + day + " 0" + h + ":" + m;
							}

						} else {
							if (m < 10) {
								timeesp = year + "-" + month + "-0" + day + " " + h + ":0" + m;
							} else {
								timeesp = year + "-" + month + "-0" + day + " " + h + ":" + m;
							}
						}
					} else {
						if (h < 10) {
							if (m < 10) {
								timeesp = year + "-" + month + "-" + day + " 0" + h + ":0" + m;
							} else {
								timeesp = year + "-" + month + "-" + day + " 0" + h + ":" + m;
							}
						} else {
							if (m < 10) {
								timeesp = year + "-" + month + "-" + day + " " + h + ":0" + m;
							} else {
								timeesp = year + "-" + month + "-" + day + " " + h + ":" + m;
	                       }
						  }
				      }
				}
				try {
					c1.setTime(df.parse(timeesp));
					c2.setTime(df.parse(str));
				} catch(ParseException e){
					e.printStackTrace();
					System.err.println("格式不正确");
				}
				// compareTo returns 0 for the same minute and a negative value for an earlier
				// time; both clear timeesp, so submission stays blocked. Only a later time is
				// shown in tv_time.
				int son = c1.compareTo(c2);
				if(son == 0){
					Toast.makeText(getActivity(), "预约的时间不能小于当前时间", Toast.LENGTH_SHORT).show();
					timeesp = "";
				}else if(son < 0){
					timeesp = "";
					Toast.makeText(getActivity(), "预约的时间不能小于当前时间", Toast.LENGTH_SHORT).show();
				}else{
					tv_time.setText(timeesp);
				}
				dialog.dismiss();
			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * True when the shared percentage is 0 (nothing in progress) or 100 (the last upload
	 * finished).
	 */
	public boolean isUploaded() {
		return (Wuyeguanlibaoxiumain_activity.Uploaded == 0 || Wuyeguanlibaoxiumain_activity.Uploaded == 100) ? true
				: false;
	}

	/**
	 * Removes the path and the id at the same index from both lists so they stay aligned, then
	 * refreshes the grid. Static so it can be called without a fragment instance.
	 */
	public static void removeImage(int position) {
		if (listdrawable != null) {
			listdrawable.remove(position);
		}
		if (list_id != null) {
			list_id.remove(position);
		}
		if (image_adapter != null) {
			image_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Backs the photo grid with image paths plus an add tile; FinalBitmap loads each path into its
	 * cell.
	 */
	public class BaoXiuTouSuImage_adapter extends BaseAdapter {
		private FinalBitmap fb;
		List<String> lista;
		LayoutInflater inflater;
		Context context;

		public BaoXiuTouSuImage_adapter(Context context, List<String> listdrawable) {
			this.fb = FinalBitmap.create(context);
			this.lista = listdrawable;
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// While fewer than five paths exist, one extra cell is added for the add tile; for
			// example, 3 paths give 4 cells and 5 paths give 5. A null list gives 0.
			return lista == null ? 0 : lista.size() < 5 ? lista.size() + 1
					: lista.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			viewhodler hodler = null;
			if (convertView == null) {
				hodler = new viewhodler();
				convertView = inflater.inflate(R.layout.tousubaoxiu_image,
						null);
				hodler.iv_icon = (ImageView) convertView
						.findViewById(R.id.baoxiutousu_image);
				hodler.iv_add = (ImageView) convertView
						.findViewById(R.id.iv_addimage_1);
				hodler.iv_dlete = (ImageView) convertView
						.findViewById(R.id.iv_shanchu);
				convertView.setTag(hodler);
			} else {
				hodler = (viewhodler) convertView.getTag();
			}
			// Positions past the last path, meaning the extra cell, show the add icon instead of a
			// picture.
			if ((position + 1) > lista.size()) {
				hodler.iv_add.setVisibility(View.VISIBLE);
				hodler.iv_icon.setVisibility(View.GONE);
			} else {
				hodler.iv_add.setVisibility(View.GONE);
				hodler.iv_icon.setVisibility(View.VISIBLE);
				fb.display(hodler.iv_icon, lista.get(position));
			}
			// The add tile opens the same picture chooser as the main add button; this route does
			// not check page.
			hodler.iv_add.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SelectPicPopupWindow();
				}
			});

			return convertView;
		}

		private class viewhodler {
			ImageView iv_icon;
			ImageView iv_add;
			ImageView iv_dlete;

		}
	}

	/**
	 * Uploads photoFile as a multipart POST with token and username, behind a progress dialog,
	 * publishing percentages into Wuyeguanlibaoxiumain_activity.Uploaded.
	 */
	class UploadAvatar extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			cpd2 = CustomProgressDialog.createDialog(getActivity());
			cpd2.setMessage("上传图片中...");
			cpd2.show();
			cpd2.setCanceledOnTouchOutside(false);
			cpd2.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back is consumed, so the dialog cannot be closed while the upload runs.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					} else
						return false;
				}
			});

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The percentage is mirrored into the shared static field that isUploaded reads.
			Wuyeguanlibaoxiumain_activity.Uploaded = values[0];
			if (cpd2 != null) {
				cpd2.setMessage("已上传：" + values[0] + "%");
			}
		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();

			String serverResponse = null;
			try {
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new CustomMultiPartEntity.ProgressListener() {

							@Override
							public void transferred(long num) {
								// Bytes written are turned into a percentage of totalSize; for
								// example, 50000 of 200000 gives 25.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});
				// We use FileBody to transfer an image
				String url = "/index.php/repair/repair/upload_pic";
				HttpPost httpPost = new HttpPost(
						"https://api.example" + url);
				System.out.println(photoFile.getAbsolutePath());
				System.out.println(loginConfig.getUsername());
				multipartContent.addPart("pic", new FileBody(photoFile));
				multipartContent.addPart("token",
						new StringBody(String.valueOf(loginConfig.getApp_token()),
								Charset.forName("UTF-8")));
				multipartContent.addPart("username",
						new StringBody(
								String.valueOf(loginConfig.getUsername()),
								Charset.forName("UTF-8")));
				// totalSize is read after all parts are added and before execute, so the listener
				// sees the full length while bytes are written.
				totalSize = multipartContent.getContentLength();
				httpPost.setEntity(multipartContent);
				HttpResponse reponse = httpClient.execute(httpPost, httpContext);
				serverResponse = EntityUtils.toString(reponse.getEntity());
				System.out.println(serverResponse);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure is printed and null is returned.
			return serverResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "image" + result);
			cpd2.dismiss();

			try {
				JSONObject jsonObj = new JSONObject(result);
				// Status 0 means success; the result object carries the stored path and the
				// picture id, which are appended together to keep the lists aligned.
				if (jsonObj.getInt("status") == 0) {
					JSONObject obt = jsonObj.getJSONObject("result");
					String id = obt.getString("id");
					String s = String.valueOf(page);
					Log.i(TAG, s + "");
					String image = obt.getString("path");
					listdrawable.add(image);
					list_id.add(id);

					// After the first upload the standalone add button is hidden and the grid
					// takes over, with its extra cell acting as the add button.
					view_add.setVisibility(View.GONE);
					// The adapter is built on the first success and afterwards only notified,
					// because it holds the same listdrawable list that was just appended to.
					if (page == 1) {
						image_adapter = new BaoXiuTouSuImage_adapter(
								getActivity(), listdrawable);
						gv_addimage.setAdapter(image_adapter);
					} else {
						image_adapter.notifyDataSetChanged();
					}
					gv_addimage.setVisibility(View.VISIBLE);
					page++;
					Log.i(TAG, "image" + tupianid);

				} else {
					Toast.makeText(getActivity(), "提交图片失败", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				Toast.makeText(
						getActivity(),
						getResources()
								.getString(R.string.xml_parser_failed),
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return;
			} catch (Exception e) {
				e.printStackTrace();

			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches repair types for the current cellid and rebuilds list_baoxiu from the result array,
	 * using each item's type as the label and its id as the value.
	 */
	class baoxiuleixin extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/repair/repair/get_type";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npcellid = new BasicNameValuePair("cellid", cellid);
			list.add(npcellid);
			list.add(nptoken);
			return MyHttpClient.executeRequest(
					"https://api.example" + url, list);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (list_baoxiu != null) {
				// Cleared before parsing, so types of a previously chosen cell never remain, even
				// when the new response has no array.
				list_baoxiu.clear();
			}
			JSONObject jsobt;
			try {
				jsobt = new JSONObject(result);
				// Only a result that is a JSON array is read; any other shape leaves the list
				// empty.
				if (jsobt.has("result")
						&& jsobt.getString("result").startsWith("[")) {
					JSONArray array = jsobt.getJSONArray("result");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obt = array.getJSONObject(i);
						IMMessage im = new IMMessage();
						im.setapplyName(obt.getString("type"));
						im.setapplyNum(obt.getString("id"));
						list_baoxiu.add(im);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fetches the user's rooms, passing the application's user name as uid, and appends each one
	 * to the fragment's list field with its name, id and cellid.
	 */
	class fangwuxinxi extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/house/house/get_house";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npuid = new BasicNameValuePair("uid",DGJApplication.getInstance().getUserName());
			list.add(npuid);
			list.add(nptoken);
			return MyHttpClient.executeRequest(
					"https://api.example" + url, list);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			JSONObject jsobt;
			try {
				jsobt = new JSONObject(result);
				if (jsobt.has("result")
						&& jsobt.getString("result").startsWith("[")) {
					JSONArray array = jsobt.getJSONArray("result");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obt = array.getJSONObject(i);
						IMMessage immg = new IMMessage();
						immg.setapplyName(obt.getString("name"));
						immg.setapplyNum(obt.getString("id"));
						immg.setapplyType(obt.getString("cellid"));
						// This list is the fragment field, not the local request list of
						// doInBackground, and items are appended to whatever it already holds.
						list.add(immg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Posts the whole repair request. On status 0 it flags DCLbaoxiu_fragment to refresh, sets
	 * result code 100 for the calling activity and closes the activity with a slide animation.
	 */
	class baoxiutijiao extends AsyncTask<String, Void, String> {
		/**
		 * The dialog is built when the task object is created, which happens on the UI thread in
		 * the submit handler.
		 */
		private CustomProgressDialog cpd = CustomProgressDialog.createDialog(getActivity());

		@Override
		protected void onPreExecute() {
			cpd.setMessage("正在提交 ...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/repair/repair/repair_submit";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npcellid = new BasicNameValuePair("cellid", cellid);
			NameValuePair npusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			NameValuePair nptypeid = new BasicNameValuePair("typeid", taypid);
			// timeesp has the form yyyy-MM-dd HH:mm, so characters 0 to 10 are the date and 10 to
			// 16 are the time with its leading space, for example " 09:05".
			NameValuePair appointmenttime = new BasicNameValuePair("appointmenttime", timeesp.substring(0, 10)
					.toString());
			NameValuePair npquantertime = new BasicNameValuePair("quantertime",
					timeesp.substring(10, 16).toString());
			NameValuePair nproomid = new BasicNameValuePair("roomid", roomid);
			NameValuePair picid = new BasicNameValuePair("picid", tupianid);
			NameValuePair npquestion = new BasicNameValuePair("question", content);
			list.add(picid);
			list.add(nproomid);
			list.add(appointmenttime);
			list.add(nptypeid);
			list.add(npquantertime);
			list.add(npusername);
			list.add(npcellid);
			list.add(nptoken);
			list.add(npquestion);
			return MyHttpClient.executeRequest(
					"https://api.example" + url, list);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Dismiss is wrapped so a failure to close the dialog does not stop result
				// handling.
				cpd.dismiss();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			super.onPostExecute(result);
			JSONObject jsonobject;
			try {
				jsonobject = new JSONObject(result);
				int code = jsonobject.getInt("status");
				// Any status other than 0 leaves the form open with no message.
				if (code == 0) {
					DCLbaoxiu_fragment.isonResume = true;
					Toast.makeText(getActivity(), "已提交", Toast.LENGTH_SHORT)
							.show();
					getActivity().setResult(100, getActivity().getIntent());
					getActivity().finish();
					getActivity().overridePendingTransition(
							R.anim.from_left_to_right_in,
							R.anim.from_left_to_right_out);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
