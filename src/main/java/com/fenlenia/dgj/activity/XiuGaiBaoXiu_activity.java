/*
 * Edits an existing repair request. On creation it loads the request named by the "id" intent
 * extra through userhuoqu, then fills the house, repair type, appointment time, description and
 * picture grid. The house and type pickers open an empty dialog first, and fangwuxinxi or
 * baoxiuleixin fill its ListView when they return; the user's choice is stored in roomid, cellid
 * and taypid. Photos come from the album screen or the camera and pass through ClipImageActivity.
 * They are then saved as JPEG and uploaded by UploadAvatar, whose returned path and id are
 * appended to the static lists listdrawable and list_id, which the static delte method also edits.
 * Submitting validates the fields, joins the picture ids into tupianid and posts everything
 * through baoxiutijiao, which closes the screen on status 0.
 */
package com.fenlenia.dgj.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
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

import com.fenlenia.dgj.adapter.Wuyebaoxiu_adapter;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.fragment.DCLbaoxiu_fragment;
import com.fenlenia.dgj.ui.ClipImageActivity;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.CustomMultiPartEntity;
import com.fenlenia.dgj.util.CustomMultiPartEntity.ProgressListener;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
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

/**
 * 修改服务保修
 * 
 */
public class XiuGaiBaoXiu_activity extends Activity {
	/**
	 * Log tag for the server responses, the chosen time and the upload results written below.
	 */
	public final String TAG = XiuGaiBaoXiu_activity.class.getSimpleName();
	private EditText et_baoxiu;
	private Button btn_baoxiu;
	/**
	 * Request codes passed to startActivityForResult. CROP_IMAGE is also compared against the
	 * result code in onActivityResult to recognise the cropper's reply.
	 */
	public static final int GET_IMAGE_BY_CAMERA = 5001;
	public static final int GET_IMAGE_FROM_PHONE = 5002;
	public static final int CROP_IMAGE = 5003;
	/**
	 * Static list of picture paths shared with delte and with the grid adapter. findview recreates
	 * it, so each new instance of this screen starts with an empty list. It must stay
	 * index-aligned with list_id, because delte removes the same position from both.
	 */
	static List<String> listdrawable = null;
	/**
	 * Server picture ids in the same order as listdrawable; on submit they are joined with commas
	 * into tupianid.
	 */
	private static List<String> list_id;
	/**
	 * The JPEG last written by getImageToView; UploadAvatar reads it on its background thread and
	 * sends it as the "pic" part.
	 */
	private File photoFile;
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	private PopupWindow popupWindow;
	private View popupWindowView;
	private static final int PHOTO_REQUEST_CAMERA = 11;// 相机
	private static final int PHOTO_REQUEST_GALLERY = 12;// 相册
	private static final int PHOTO_REQUEST_CUT = 13; // 结果
	private View view_add, view_time, view_baoxiu;
	/**
	 * Static so that delte can notify it. It is created the first time pictures appear, either
	 * after loading or after the first upload, and is only notified after that.
	 */
	private static BaoXiuTouSuImage_adapter image_adapter;
	private View view_fangwuxinxi;
	private TextView tv_fangwu;
	private TextView tv_baoxiu;
	/**
	 * Starts at 1 and rises by one after each successful upload. Loading existing pictures sets it
	 * to their count, so three loaded pictures give 3. The add view refuses a new picture once it
	 * exceeds 4, and UploadAvatar builds the grid adapter only while it equals 1.
	 */
	private int page = 1;
	private ListView listview;
	private TextView tv_time;
	/**
	 * MediaStore row created before the camera is launched; the camera writes into it, and
	 * onActivityResult queries it back to get the file path.
	 */
	public Uri imageUriFromCamera = null;
	/**
	 * Bitmap decoded from the crop result; the previous one is recycled before each new decode.
	 */
	public Bitmap bmp = null;
	private GridView gv_addimage;
	private Button btn;
	private ListView listview_baoxiu;
	/**
	 * Rows of the house picker, filled by fangwuxinxi: applyName is shown, applyNum holds the room
	 * id and applyType holds the cell id.
	 */
	private List<IMMessage> list;
	/**
	 * Rows of the repair-type picker, filled by baoxiuleixin; applyNum holds the type id.
	 */
	private List<IMMessage> list_baoxiu;
	private Dialog dialog;
	/**
	 * Byte length of the multipart body. It is set before the request runs and turns transferred
	 * bytes into a percentage.
	 */
	private long totalSize;
	private CustomProgressDialog cpd2;
	/**
	 * Comma-joined picture ids sent as picid. Submit reassigns it from the first id and appends
	 * each later id.
	 */
	private String tupianid = "";
	private String img_path, time;
	private static int START_YEAR = 1990, END_YEAR = 2100;
	/**
	 * URL-encoded description. The loaded question fills it first, and submit replaces it with the
	 * edited text.
	 */
	private String content = "";
	/**
	 * Ids posted on submit. They come from the loaded request and are then overwritten by the
	 * pickers. id starts as the intent extra and is replaced by the id in the loaded detail.
	 */
	public String roomid = "", cellid = "", taypid = "", id = "";
	/**
	 * Appointment in yyyy-MM-dd HH:mm form. baoxiutijiao splits it at character 10. It is cleared
	 * when a picked time is rejected, which makes submit ask for a time again.
	 */
	private String timeesp;
	private android.app.AlertDialog.Builder builder_baoxiu;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the window rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.xiugaobaoxiu);
		// Read before the load task starts, because userhuoqu posts this id.
		id = getIntent().getStringExtra("id");
		// Must run before the load task: it binds the views and creates the picture lists that
		// userhuoqu.onPostExecute fills.
		findview();
		new userhuoqu().execute("");
	}

	/**
	 * 隐藏键盘
	 */
	private void yingchangkey() {
		// peekDecorView returns null while the window has no decor yet; in that case the keyboard
		// call is skipped.
		View rootview = XiuGaiBaoXiu_activity.this.getWindow().peekDecorView();
		if (rootview != null) {
			InputMethodManager inputmanger = (InputMethodManager) XiuGaiBaoXiu_activity.this
					.getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(rootview.getWindowToken(), 0);
		}
	}

	/**
	 * 返回键
	 * 
	 * @param v
	 */
	public void LayoutOnclick(View v) {
		// Every handler here is gated by isFastDoubleClick, so a second tap in quick succession is
		// ignored.
		if (AndroidTool.isFastDoubleClick()) {
			return;
		} else {
			finish();
		}
	}

	/**
	 * 选择类型的listvie
	 */
	@SuppressWarnings("deprecation")
	private void showbaoxiudialog() {
		// The dialog opens with an empty list. The caller then starts baoxiuleixin, whose
		// onPostExecute sets the adapter on listview_baoxiu, so this field must be assigned before
		// that task returns.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.wuyebaoxiuleixing_dialoge, null);
		listview_baoxiu = (ListView) layout.findViewById(R.id.lv_wuyebaoxiu);
		final Dialog dialog = new android.app.AlertDialog.Builder(this)
				.create();
		dialog.show();
		// The custom layout is installed after show(), replacing the content that the AlertDialog
		// builds when it is first shown.
		dialog.getWindow().setContentView(layout);
		listview_baoxiu.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long itemId) {
				yingchangkey();
				// The position indexes list_baoxiu, the same list the adapter displays, so taypid
				// becomes the id of the tapped type.
				taypid = list_baoxiu.get(position).getapplyNum();
				tv_baoxiu.setText(list_baoxiu.get(position).getapplyName());
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * 房屋的listview
	 */
	@SuppressWarnings("deprecation")
	protected void showroomDialog() {
		// Same pattern as the type picker: the dialog opens empty, and fangwuxinxi later sets the
		// adapter on listview.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.wuyetishi_dialoge, null);
		TextView tv_text = (TextView) layout.findViewById(R.id.tv_fangwubaoxiu);
		listview = (ListView) layout.findViewById(R.id.lv_userroom);
		final Dialog dialog = new android.app.AlertDialog.Builder(this)
				.create();
		dialog.show();
		dialog.getWindow().setContentView(layout);
		tv_text.setText("房屋信息：");
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long itemId) {
				yingchangkey();
				// Picking a house sets both roomid and cellid. cellid is what unlocks the type
				// picker and is posted to the type lookup.
				roomid = list.get(position).getapplyNum();
				cellid = list.get(position).getapplyType();
				tv_fangwu.setText(list.get(position).getapplyName());
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 照相功能
	 */
	@SuppressWarnings("deprecation")
	protected void SelectPicPopupWindow() {
		// 获取LayoutInflater实例

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Builds a full-screen, focusable popup with gallery, camera and cancel choices. Each
		// choice dismisses it and clears both fields, so the next call builds a fresh popup.
		popupWindowView = inflater.inflate(R.layout.popupwindow_photo, null);

		popupWindow = new PopupWindow(popupWindowView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);

		// A background drawable is set so that touching outside or pressing back dismisses the
		// popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.PopupAnimation);

		final TextView tv = (TextView) popupWindowView
				.findViewById(R.id.layout_gallery);
		TextView tv_photo = (TextView) popupWindowView
				.findViewById(R.id.layout_photo);
		Button canel_btn = (Button) popupWindowView
				.findViewById(R.id.tv_exit_canel);

		tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {

					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
						Intent intent = new Intent(XiuGaiBaoXiu_activity.this,
								AlbumsActivity.class);
						startActivityForResult(intent, GET_IMAGE_FROM_PHONE);
					} else {
						Intent intent = new Intent(XiuGaiBaoXiu_activity.this,
								AlbumsActivity.class);
						startActivityForResult(intent, GET_IMAGE_FROM_PHONE);
					}
					// Cleared so that onActivityResult opens the cropper only if photoImage has
					// been set again after this point.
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
						// A MediaStore row is created first and passed as EXTRA_OUTPUT, so the
						// camera writes its picture there. The 90 is stored as that row's
						// orientation value.
						imageUriFromCamera = createImagePathUri(90);
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								imageUriFromCamera);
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
		// btn_baoxiu only supplies the window token; with MATCH_PARENT size and CENTER gravity the
		// popup covers the screen.
		popupWindow.showAtLocation(btn_baoxiu, Gravity.CENTER, 0, 0);

	}

	public void showToast(String msg) {
		ToastUtils.showToast(this, msg);
	}

	/**
	 * 保存裁剪之后的图片数据
	 * 
	 * @param picdata
	 */
	private void getImageToView(byte[] picdata) {
		// Decodes the cropped bytes and writes them at JPEG quality 100 to
		// /sdcard/dgj/Dgj_<millis>.jpg. It then uploads that file if any network is connected;
		// otherwise validateInternet shows a toast and nothing is uploaded. Null bytes do nothing.
		if (picdata != null) {
			// The previous crop is recycled to release its pixel memory before it is replaced.
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
			bmp = BitmapFactory.decodeByteArray(picdata, 0, picdata.length);
			FileOutputStream bos = null;
			File file = new File("/sdcard/dgj/");
			file.mkdirs();// 创建文件夹
			String fileName = "/sdcard/dgj/Dgj_" + System.currentTimeMillis()
					+ ".jpg";
			try {
				bos = new FileOutputStream(fileName);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} finally {
				if (bos != null) {
					try {
						bos.flush();
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// photoFile points at the new path even if writing failed, because the write exception
			// is only logged.
			photoFile = new File(fileName);
			if (validateInternet()) {
				UploadAvatar gTask = new UploadAvatar();
				gTask.execute();
			}

		}
	}

	/**
	 * 获取新的存储路径
	 * 
	 * @return
	 */
	private Uri createImagePathUri(int degree) {

		// Inserts an image row named by the current time in yyyyMMdd_HHmmss form into the external
		// MediaStore table when storage is mounted, otherwise into the internal one. Returns the
		// Uri that insert gives back.
		final String status = Environment.getExternalStorageState();
		Uri imageFilePath = null;
		SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.CHINA);
		long time = System.currentTimeMillis();
		String imageName = timeFormatter.format(new Date(time));
		ContentValues values = new ContentValues(4);
		values.put(Images.Media.ORIENTATION, degree);
		values.put(Images.Media.DISPLAY_NAME, imageName);
		values.put(Images.Media.DATE_TAKEN, time);
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			imageFilePath = getContentResolver().insert(
					Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			imageFilePath = getContentResolver().insert(
					Images.Media.INTERNAL_CONTENT_URI, values);
		}
		return imageFilePath;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. Otherwise it shows the not-connected
	 * toast through openWirelessSet and returns false.
	 */
	public boolean validateInternet() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						result = true;
						break;
					}
				}
			}
			if (!result) {
				openWirelessSet();
			}
		} else {
			openWirelessSet();
		}
		return result;
	}

	public void openWirelessSet() {
		ToastUtils.showToast(XiuGaiBaoXiu_activity.this,
				getResources().getString(R.string.network_not_connected));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The album case is checked before the cancel test, so it runs for any result code as long
		// as a picture was chosen.
		if (requestCode == GET_IMAGE_FROM_PHONE) {
			if (UserInfo.photoImage != null) {
				String imgPath = UserInfo.photoImage.getImagePath();
				int degree = readPictureDegree(UserInfo.photoImage
						.getImagePath());
				System.out.println("照片输出路径：" + "" + " = " + imgPath);
				System.out.println("照片方向：" + " = " + degree);
				// The picture goes to ClipImageActivity together with its EXIF rotation, and the
				// cropper's reply comes back under request code CROP_IMAGE.
				Intent in = new Intent(this, ClipImageActivity.class);
				in.putExtra("degree", degree);
				in.putExtra("imgPath", imgPath);
				startActivityForResult(in, CROP_IMAGE);
			}
		}
		// From here a cancelled result stops everything, including the camera branch below.
		if (resultCode == Activity.RESULT_CANCELED)
			return;
		if (data != null) {
			// The crop reply is recognised by its result code equalling CROP_IMAGE; the cropped
			// JPEG arrives as bytes in the "bitmap" extra.
			if (resultCode == CROP_IMAGE) {
				byte[] data_base = null;
				data_base = data.getByteArrayExtra("bitmap");
				if (data_base != null) {
					getImageToView(data_base);
				}
			}
		}
		switch (requestCode) {
		case GET_IMAGE_BY_CAMERA:
			// Only set when the camera was launched with storage mounted.
			if (imageUriFromCamera != null) {
				Cursor cursor = this.getContentResolver().query(
						imageUriFromCamera, null, null, null, null);
				cursor.moveToFirst();
				// Column 1 of the returned row is taken as the file path, which both the EXIF
				// reader and the cropper then use.
				String imgPath = cursor.getString(1);
				int degree = readPictureDegree(imgPath);
				System.out.println("照片输出路径：" + "" + " = " + imgPath);
				System.out.println("照片方向：" + " = " + degree);
				cursor.close();
				Intent in = new Intent(this, ClipImageActivity.class);
				in.putExtra("degree", degree);
				in.putExtra("imgPath", imgPath);
				startActivityForResult(in, CROP_IMAGE);
			}
			break;
		default:
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270. Any other orientation, or a file that
	 * cannot be read, gives 0.
	 */
	public int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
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
	 * Writes the bitmap at JPEG quality 100 to /sdcard/dgj/<yyyyMMdd_HHmmss>.jpg and returns that
	 * path. Two calls within the same second produce the same name.
	 */
	private String saveCroppedImage(Bitmap bitmap) {
		SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.CHINA);
		long time = System.currentTimeMillis();
		String imageName = timeFormatter.format(new Date(time));
		FileOutputStream bos = null;
		File file = new File("/sdcard/dgj/");
		file.mkdirs();// 创建文件夹
		String fileName = "/sdcard/dgj/" + imageName + ".jpg";
		try {
			bos = new FileOutputStream(fileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fileName;
	}

	/**
	 * 判断是否有存储卡
	 * 
	 * @return
	 */
	public boolean hasSdcard() {
		// Only MEDIA_MOUNTED counts, so read-only or absent storage returns false.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reports whether the network location provider is enabled.
	 */
	public boolean hasLocationNetWork() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean networkProvider = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return networkProvider;
	}

	/**
	 * Binds the views and listeners and resets the shared static picture lists; it has to run
	 * before any task or dialog touches those fields.
	 */
	private void findview() {
		dgjApplication = (DGJApplication) getApplication();
		loginConfig = dgjApplication.getLoginConfig();
		listdrawable = new ArrayList<String>();
		list_id = new ArrayList<String>();
		et_baoxiu = (EditText) findViewById(R.id.et_baoxiu_content);
		btn_baoxiu = (Button) findViewById(R.id.btn_baoxiu_tijiao);
		btn_baoxiu.setText("修改");
		view_fangwuxinxi = findViewById(R.id.rl_fangwuxinxi_view);
		view_time = findViewById(R.id.rl_time_view);
		view_add = findViewById(R.id.iv_addimage);
		gv_addimage = (GridView) findViewById(R.id.gv_add_imageview);
		tv_fangwu = (TextView) findViewById(R.id.tv_fangwuleixin_text);
		view_baoxiu = findViewById(R.id.rl_baoxiu_leibie);
		tv_baoxiu = (TextView) findViewById(R.id.tv_baoxiu_leixing);
		tv_time = (TextView) findViewById(R.id.tv_time_text);
		et_baoxiu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					View view = getWindow().peekDecorView();
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.showSoftInput(view,
							InputMethodManager.SHOW_FORCED);
				}
			}
		});
		gv_addimage.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long itemId) {
				if (!AndroidTool.isFastDoubleClick()) {
					yingchangkey();
					Intent intent = new Intent();
					intent.setClass(XiuGaiBaoXiu_activity.this,
							Imagefangda_ShanCu_dilage.class);
					intent.putExtra("position", position);
					// Opens the viewer with the tapped position and its path; that position is the
					// same index that delte removes from both lists.
					intent.putExtra("url", listdrawable.get(position));
					startActivity(intent);
				}
			}
		});

		view_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					yingchangkey();
					// page values 1 to 4 open the photo chooser; 5 or more shows the limit toast
					// instead.
					if (page > 4) {
						Toast.makeText(XiuGaiBaoXiu_activity.this,
								"最多只能上传5张图片", Toast.LENGTH_SHORT).show();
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
					// Checks run in the order house, type, description, time, and only the first
					// missing one is reported.
					if (roomid.equals("") || roomid == null) {
						Toast.makeText(XiuGaiBaoXiu_activity.this, "请选择房屋信息",
								Toast.LENGTH_SHORT).show();
					} else if (taypid.equals("") || taypid == null) {
						Toast.makeText(XiuGaiBaoXiu_activity.this, "请选择保修类型",
								Toast.LENGTH_SHORT).show();
					} else if (et_baoxiu.getText().toString().equals("")
							|| et_baoxiu.getText().toString() == null) {
						Toast.makeText(XiuGaiBaoXiu_activity.this, "请输入详细信息",
								Toast.LENGTH_SHORT).show();
					} else if (timeesp == null || timeesp.equals("")) {
						Toast.makeText(XiuGaiBaoXiu_activity.this, "请选择预约时间",
								Toast.LENGTH_SHORT).show();
					} else {
						try {

							// The description is URL-encoded as UTF-8, and this encoded text is
							// what gets posted as question.
							content = URLEncoder.encode(et_baoxiu.getText()
									.toString(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
                       // Picture ids are joined with commas, so ids a, b and c give "a,b,c". The i
                       // == 0 assignment overwrites any earlier tupianid.
                       if (list_id!=null||list_id.size()>0) {
						for(int i=0;i<list_id.size();i++){ 
							if (i==0) {
								tupianid = list_id.get(i);
    					}else {
    						tupianid=tupianid+","+list_id.get(i);
    					}
						}
			}
						new baoxiutijiao().execute("");
					}
				}
			}
		});
		view_baoxiu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					yingchangkey();
					// The type picker needs a cell id, because the type list is fetched per cell.
					if (cellid.equals("") || cellid == null) {
						Toast.makeText(XiuGaiBaoXiu_activity.this,
								"请先选择您的房屋信息", Toast.LENGTH_SHORT).show();
					} else {
						// The dialog is shown before the task starts, so listview_baoxiu exists
						// when the result arrives.
						showbaoxiudialog();
						new baoxiuleixin().execute("");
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
					new fangwuxinxi().execute("");
				}
			}
		});

	}

	/**
	 * 调整时间选择器中NumberPicker的宽度
	 * 
	 * @param tp
	 */
	@SuppressLint("NewApi")
	private void resizeTimerPicker(TimePicker tp) {
		// Gives every NumberPicker found in the TimePicker a width of 100 px and 10 px side
		// margins.
		List<NumberPicker> npList = findNumberPicker(tp);
		for (NumberPicker np : npList) {
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
					100, LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 0, 10, 0);
			np.setLayoutParams(params);
		}
	}

	@SuppressLint("NewApi")
	private void resizeDatePicker(DatePicker dp) {
		// Applies the same width and margins to the DatePicker's pickers.
		List<NumberPicker> npList = findNumberPicker(dp);
		for (NumberPicker np : npList) {
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
					100, LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 0, 10, 0);
			np.setLayoutParams(params);
		}
	}

	/**
	 * 递归查找NumberPicker
	 * 
	 * @param viewGroup
	 * @return
	 */
	private List<NumberPicker> findNumberPicker(ViewGroup viewGroup) {
		// Depth-first search. NumberPickers directly in this group are collected, but the first
		// nested LinearLayout that yields any pickers returns its own list at once, dropping those
		// collected so far and any later siblings.
		List<NumberPicker> npList = new ArrayList<NumberPicker>();
		View child = null;
		if (null != viewGroup) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				child = viewGroup.getChildAt(i);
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

	@SuppressLint("InflateParams")
	private void showDateTimePicker() {
		// Shows date and 24-hour time pickers in one dialog; the time picker starts at the hour
		// after the current hour.
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		String[] ss = { "1", "3", "5", "7", "8", "10", "12" };
		String[] ss1 = { "4", "6", "9", "11" };
		LayoutInflater inflaterDl = LayoutInflater.from(this);
		RelativeLayout layout = (RelativeLayout) inflaterDl.inflate(
				R.layout.time_layout, null);
		final DatePicker dp = (DatePicker) layout.findViewById(R.id.dp_time2);
		final TimePicker timepicker = (TimePicker) layout
				.findViewById(R.id.timepicker);
		timepicker.setIs24HourView(true);
		timepicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY) + 1);
		resizeTimerPicker(timepicker);
		resizeDatePicker(dp);
		// Hides the view reached by taking child 0 three levels deep. The path is fixed, so the
		// DatePicker must have that nesting or the ViewGroup casts fail.
		if (dp != null) {
			((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0))
					.getChildAt(0).setVisibility(View.GONE);
		}
		Button btn_sure = (Button) layout.findViewById(R.id.btn_datetime_sure);
		ImageView btn_cancel = (ImageView) layout
				.findViewById(R.id.btn_datetime_cancel);
		final Dialog dialog = new android.app.AlertDialog.Builder(this).create();
		dialog.show();
		dialog.getWindow().setContentView(layout);
		btn_sure.setOnClickListener(new OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				// str uses the same yyyy-MM-dd HH:mm form that timeesp is built in, so a plain
				// string comparison orders the two by time.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
				String str = formatter.format(curDate);
				String parten = "00";
				java.text.DecimalFormat decimal = new DecimalFormat(parten);
				Log.i(TAG, "time:" + str);
				// The year always comes from the current clock, not from the DatePicker; only the
				// month and day are taken from the picker.
				SimpleDateFormat dateformat = new SimpleDateFormat("yyyy");
				Date stra = new Date(System.currentTimeMillis());
				String time = dateformat.format(stra);
				// DatePicker months are 0-based, hence the +1.
				int month = dp.getMonth() + 1;
				int day = dp.getDayOfMonth();
				int h = timepicker.getCurrentHour();
				int m = timepicker.getCurrentMinute();
				// The nested branches zero-pad month, day, hour and minute when below 10. For
				// example, month 3, day 7 and 9:05 give "-03-07 09:05" after the year.
				if (month < 10) {
					if (day < 10) {
						if (h < 10) {
							if (m < 10) {
								timeesp = time + "-0" + month + "-0" + day
										+ " 0" + h + ":0" + m;
							} else {
								timeesp = time + "-0" + month + "-0" + day
										+ " 0" + h + ":" + m;
							}
						} else {
							if (m < 10) {
								timeesp = time + "-0" + month + "-0" + day
										+ " " + h + ":0" + m;
							} else {
								timeesp = time + "-0" + month + "-0" + day
										+ " " + h + ":" + m;
							}
						}

					} else {
						if (h < 10) {
							if (m < 10) {
								timeesp = time + "-0" + month + "-" + day
										+ " 0" + h + ":0" + m;
							} else {
								timeesp = time + "-0" + month + "-" + day
										+ " 0" + h + ":" + m;
							}
						} else {
							if (m < 10) {
								timeesp = time + "-0" + month + "-" + day + " "
										+ h + ":0" + m;
							} else {
								timeesp = time + "-0" + month + "-" + day + " "
										+ h + ":" + m;
							}
						}
					}
				} else {
					if (day < 10) {
						if (h < 10) {
							if (m < 10) {
								timeesp = time + "-" + month + "-0" + day
										+ " 0" + h + ":0" + m;
							} else {
								timeesp = time + "-" + month + "-0" + day
										+ " 0" + h + ":" + m;
							}
						} else {
							if (m < 10) {
								timeesp = time + "-" + month + "-0" + day + " "
										+ h + ":0" + m;
							} else {
								timeesp = time + "-" + month + "-0" + day + " "
										+ h + ":" + m;
							}
						}

					} else {
						if (h < 10) {
							if (m < 10) {
								timeesp = time + "-" + month + "-" + day
										+ " 0" + h + ":0" + m;
							} else {
								timeesp = time + "-" + month + "-" + day
										+ " 0" + h + ":" + m;
							}
						} else {
							if (m < 10) {
								timeesp = time + "-" + month + "-" + day + " "
										+ h + ":0" + m;
							} else {
								timeesp = time + "-" + month + "-" + day + " "
										+ h + ":" + m;
							}
						}
					}
				}
				// A time equal to or earlier than now is rejected and timeesp is cleared; only a
				// later time is shown in tv_time.
				int code = timeesp.compareTo(str);
				if (code == 0) {
					Toast.makeText(XiuGaiBaoXiu_activity.this, "预约的时间不能小于当前时间",
							Toast.LENGTH_SHORT).show();
					timeesp = "";
				} else if (code < 0) {
					timeesp = "";
					Toast.makeText(XiuGaiBaoXiu_activity.this, "预约的时间不能小于当前时间",
							Toast.LENGTH_SHORT).show();
				} else if (code > 0) {
					tv_time.setText(timeesp);

				}
				dialog.dismiss();
			}

		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Fetches the user's houses for the house picker by posting uid and token.
	 */
	class fangwuxinxi extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/house/house/get_house";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npuid = new BasicNameValuePair("uid",
					DGJApplication.getInstance().getUserName());
			list.add(npuid);
			list.add(nptoken);
			String result = MyHttpClient.executeRequest(
					"https://dgj.example" + url, list);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i(TAG, result);
			list = new ArrayList<IMMessage>();
			try {
				JSONObject jsobt = new JSONObject(result);
				// Status 1014 only adds a toast. Parsing continues, and a missing result array
				// then ends in the JSONException handler.
				if (jsobt.getInt("status") == 1014) {
					Toast.makeText(XiuGaiBaoXiu_activity.this,
							"未进行实名认证或实名认证未成功", Toast.LENGTH_SHORT).show();
				}
				JSONArray array = jsobt.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obt = array.getJSONObject(i);
					IMMessage immg = new IMMessage();
					immg.setapplyName(obt.getString("name"));
					immg.setapplyNum(obt.getString("id"));// 取房屋的id
					immg.setapplyType(obt.getString("cellid"));// 取小区的id
					list.add(immg);
				}
				// The adapter is set on the list created by showroomDialog, which must already be
				// open when this runs.
				Wuyebaoxiu_adapter adapter = new Wuyebaoxiu_adapter(
						XiuGaiBaoXiu_activity.this, list);
				listview.setAdapter(adapter);
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the repair types for the current cellid, which is read when the task runs.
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
			String result = MyHttpClient.executeRequest(
					"https://dgj.example" + url, list);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i(TAG, result);
			list_baoxiu = new ArrayList<IMMessage>();
			try {
				JSONObject obj = new JSONObject(result);
				JSONArray array = obj.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obt = array.getJSONObject(i);
					IMMessage im = new IMMessage();
					// The type name is what the list shows; the id becomes taypid when that row is
					// chosen.
					im.setapplyName(obt.getString("type"));
					im.setapplyNum(obt.getString("id"));
					list_baoxiu.add(im);
				}
				Wuyebaoxiu_adapter adapter = new Wuyebaoxiu_adapter(
						XiuGaiBaoXiu_activity.this, list_baoxiu);
				listview_baoxiu.setAdapter(adapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Grid of picture thumbnails loaded through FinalBitmap, plus one trailing add cell while
	 * there are fewer than five pictures.
	 */
	public class BaoXiuTouSuImage_adapter extends BaseAdapter {

		List<String> lista;
		LayoutInflater inflater;
		Context context;
		private FinalBitmap fb;

		public BaoXiuTouSuImage_adapter(Context context, List<String> list) {
			fb = FinalBitmap.create(context);
			this.lista = list;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list gives 0 cells and 5 or more pictures give exactly their count. Otherwise
			// the count is size + 1 for the add cell, so 3 pictures give 4 cells.
			return lista == null ? 0 : lista.size() >= 5 ? lista.size() : lista
					.size() + 1;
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
		public View getView(int position, View convertView, ViewGroup parent) {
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
			// Positions past the last picture are the add cell; with 3 pictures, position 3 shows
			// the add icon and hides the thumbnail.
			if (position + 1 > lista.size()) {
				hodler.iv_add.setVisibility(View.VISIBLE);
				hodler.iv_icon.setVisibility(View.GONE);
			} else {
				hodler.iv_add.setVisibility(View.GONE);
				hodler.iv_icon.setVisibility(View.VISIBLE);
				fb.display(hodler.iv_icon, lista.get(position));
			}
			// The add icon opens the photo chooser directly.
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
	 * 上传图片
	 * 
	 */
	class UploadAvatar extends AsyncTask<String, Integer, String> {

		/**
		 * Shows a progress dialog kept in cpd2, which onProgressUpdate rewrites and onPostExecute
		 * dismisses.
		 */
		@Override
		protected void onPreExecute() {
			cpd2 = CustomProgressDialog.createDialog(XiuGaiBaoXiu_activity.this);
			cpd2.setMessage("上传图片中...");
			cpd2.show();
			cpd2.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		protected void onProgressUpdate(Integer... progress) {
			if (cpd2 != null) {
				cpd2.setMessage("已上传：" + progress[0] + "%");
			}
		};

		@Override
		protected String doInBackground(String... params) {
			String serverResponse = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			try {
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new ProgressListener() {
							@Override
							public void transferred(long num) {
								// Percentage = transferred / totalSize * 100, so 50,000 of 200,000
								// bytes gives 25. The float division keeps small ratios from
								// truncating to 0.
								publishProgress((int) ((num / (float) totalSize) * 100));

							}
						});// 用于显示已上传大小
							// 提交地址
				String url = "/index.php/repair/repair/upload_pic";
				HttpPost httpPost = new HttpPost("https://dgj.example"
						+ url);
				// 上传文件
				System.out.println(photoFile.getAbsolutePath());
				System.out.println(loginConfig.getUsername());
				// The body carries the cropped file as "pic", plus token and username as UTF-8
				// text parts.
				multipartContent.addPart("pic", new FileBody(photoFile));

				multipartContent.addPart(
						"token",// key
						new StringBody(String.valueOf(loginConfig.getApp_token()), Charset
								.forName("UTF-8")));
				multipartContent.addPart(
						"username",// key
						new StringBody(String.valueOf(loginConfig.getUsername()), Charset
								.forName("UTF-8")));

				// Read after all parts are added, so totalSize covers the whole body before any
				// bytes are sent.
				totalSize = multipartContent.getContentLength();
				httpPost.setEntity(multipartContent);
				HttpResponse httpResponse = httpClient.execute(httpPost,
						httpContext);
				serverResponse = EntityUtils.toString(httpResponse.getEntity());
				System.out.println(serverResponse);// 服务器返回的结果
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception is logged and leaves the response null.
			return serverResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "image" + result);
			cpd2.dismiss();

			try {
				JSONObject jsonObj = new JSONObject(result);
				int statusCode = jsonObj.getInt("status");
				// On status 0 the returned path and id are appended together, keeping the two
				// lists paired. The separate add view is hidden because the grid's own add cell
				// takes over.
				if (statusCode == 0) {
					JSONObject obt = jsonObj.getJSONObject("result");
					String id = obt.getString("id");
					String s = String.valueOf(page);
					Log.i(TAG, s + "");
					String image = obt.getString("path");
					listdrawable.add(image);
					list_id.add(id);
					view_add.setVisibility(View.GONE);
					// When page is 1 the grid gets a new adapter over listdrawable; later uploads
					// only notify the existing one.
					if (page == 1) {
						image_adapter = new BaoXiuTouSuImage_adapter(
								XiuGaiBaoXiu_activity.this, listdrawable);
						gv_addimage.setAdapter(image_adapter);
					} else {
						image_adapter.notifyDataSetChanged();
					}
					gv_addimage.setVisibility(View.VISIBLE);
					page++;
					Log.i(TAG, "image" + tupianid);
				} else {
					Toast.makeText(XiuGaiBaoXiu_activity.this, "提交图片失败",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				// A parse failure shows the parser-failure toast and returns before calling super.
				Toast.makeText(
						XiuGaiBaoXiu_activity.this,
						getResources().getString(R.string.xml_parser_failed),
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
	 * 删除图片的接口
	 * 
	 * @param position
	 */
	public static void delte(int position) {
		// Removes the same index from both static lists so paths and ids stay paired, then
		// refreshes the grid. image_adapter must already exist.
		listdrawable.remove(position);
		list_id.remove(position);
		image_adapter.notifyDataSetChanged();

	}

	/**
	 * 保修传值
	 */
	class baoxiutijiao extends AsyncTask<String, Void, String> {
		/**
		 * Created together with the task, shown in onPreExecute and dismissed in onPostExecute.
		 */
		private CustomProgressDialog cpd = CustomProgressDialog
				.createDialog(XiuGaiBaoXiu_activity.this);

		@Override
		protected void onPreExecute() {
			cpd.setMessage("正在修改信息请稍等 ...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/repair/repair/change_repair";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npcellid = new BasicNameValuePair("cellid", cellid);
			NameValuePair npid = new BasicNameValuePair("id", id);
			NameValuePair nptypeid = new BasicNameValuePair("typeid", taypid);
			// For a timeesp in yyyy-MM-dd HH:mm form, characters 0 to 9 are the date and 10 to 15
			// are a space followed by HH:mm. timeesp must be at least 16 characters long here.
			NameValuePair appointmenttime = new BasicNameValuePair(
					"appointmenttime", timeesp.substring(0, 10).toString());
			NameValuePair npquantertime = new BasicNameValuePair("quantertime",
					timeesp.substring(10, 16).toString());
			NameValuePair nproomid = new BasicNameValuePair("roomid", roomid);
			NameValuePair picid = new BasicNameValuePair("picid", tupianid);
			NameValuePair npquestion = new BasicNameValuePair("question",
					content);
			list.add(npid);
			list.add(picid);
			list.add(nproomid);
			list.add(appointmenttime);
			list.add(nptypeid);
			list.add(npquantertime);
			list.add(npcellid);
			list.add(nptoken);
			list.add(npquestion);
			String result = MyHttpClient.executeRequest(
					"https://dgj.example" + url, list);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			super.onPostExecute(result);
			try {
				JSONObject obt = new JSONObject(result);
				int code = obt.getInt("status");
				// Only status 0 reacts: it sets result code 100 with the original intent, finishes
				// with a slide animation and raises the static DCLbaoxiu_fragment.isonResume flag.
				// Other statuses show nothing.
				if (code == 0) {
					Toast.makeText(XiuGaiBaoXiu_activity.this, "修改成功,大管家为您服务",
							Toast.LENGTH_SHORT).show();
					setResult(100, getIntent());
					finish();
					overridePendingTransition(R.anim.from_left_to_right_in,
							R.anim.from_left_to_right_out);
					DCLbaoxiu_fragment.isonResume = true;
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取服务数据
	 * 
	 *
	 */
	class userhuoqu extends AsyncTask<String, Void, String> {
		/**
		 * Loading dialog that stays up until the detail response arrives.
		 */
		private CustomProgressDialog cpd = CustomProgressDialog
				.createDialog(XiuGaiBaoXiu_activity.this);

		protected void onPreExecute() {
			cpd.setMessage("加载中 ...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
			super.onPreExecute();
		};

		@Override
		protected String doInBackground(String... params) {
			// Posts the intent id and the token to fetch the request detail.
			String url = "/index.php/repair/repair/get_detail";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npid = new BasicNameValuePair("id", id);
			list.add(npid);
			list.add(nptoken);
			String result = MyHttpClient.executeRequest(
					"https://dgj.example" + url, list);
			return result;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				cpd.dismiss();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				JSONObject jsonobt = new JSONObject(result);
				JSONObject obt = jsonobt.getJSONObject("result");
				// The loaded ids replace the field values, so submitting without changes resends
				// the same house, cell and type; communityid is stored as cellid.
				taypid = obt.getString("typeid");
				roomid = obt.getString("roomid");
				cellid=obt.getString("communityid");
				id=obt.getString("id");
				String time = obt.getString("appointmenttime");
				String jianduan = obt.getString("quantertime");
				tv_time.setText(time + " " + jianduan);
				// timeesp is rebuilt as date, space, quantertime, which is the form baoxiutijiao
				// splits at character 10.
				timeesp = time + " " + jianduan;
				String fangwu = obt.getString("room_name");
				tv_fangwu.setText(fangwu);
				String leibie = obt.getString("type_name");
				tv_baoxiu.setText(leibie);
				String question = obt.getString("question");
				et_baoxiu.setText(question);
				// The question is encoded here the same way submit encodes it.
				content = URLEncoder.encode(question, "utf-8");
                // pics_path is first read as a string; an empty value skips the picture loop.
                if (!obt.getString("pics_path").equals("")&&obt.getString("pics_path")!=null) {
				JSONArray array = obt.getJSONArray("pics_path");
				for(int i=0;i<array.length();i++){
					JSONObject jstb=array.getJSONObject(i);
					listdrawable.add(jstb.getString("path"));
					String pingid=jstb.getString("id");
					list_id.add(pingid);
					// When the loop ends, page equals the number of loaded pictures.
					page=i+1;
				}
                }
				// The grid and its adapter are created only when at least one picture was loaded;
				// otherwise the separate add view stays visible.
				if (listdrawable.size()==0||listdrawable==null) {
				}else {
					view_add.setVisibility(View.GONE);
					image_adapter = new BaoXiuTouSuImage_adapter(
							XiuGaiBaoXiu_activity.this, listdrawable);
					gv_addimage.setAdapter(image_adapter);
					gv_addimage.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {

				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
}
