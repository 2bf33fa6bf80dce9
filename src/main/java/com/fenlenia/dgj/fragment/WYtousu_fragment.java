/*
 * Builds a complaint form. The user picks a property from a list fetched from the server, types
 * the complaint, and attaches photos taken with the camera or chosen from an album. Each photo
 * goes through a crop activity and comes back as JPEG bytes. It is saved under /sdcard/dgj and
 * uploaded at once, and the id and path the server returns are appended to the static parallel
 * lists list_id and listdrawable, which feed the thumbnail grid. Submitting joins those ids with
 * commas and posts them with the URL-encoded text and the chosen roomid. findview sets up every
 * view and list, so onActivityCreated must run before any click handler fires.
 */
package com.fenlenia.dgj.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.activity.AlbumsActivity;
import com.fenlenia.dgj.activity.Imagefangda_addtoushu_dilage;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * Holds the form state in fields shared by the click handlers, the AsyncTask inner classes and
 * onActivityResult. The photo lists and their adapter are static so that the static removeImage
 * can reach them.
 */
public class WYtousu_fragment extends Fragment {
	/**
	 * 通过摄像头获取图片
	 */
	public static final int GET_IMAGE_BY_CAMERA = 5001;
	/**
	 * 从手机中获取图片
	 */
	public static final int GET_IMAGE_FROM_PHONE = 5002;
	/**
	 * 裁剪图片
	 */
	public static final int CROP_IMAGE = 5003;
	
	public final String TAG = "WYtousu_fragment";
	
	private View contentview;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	/**
	 * Server id of the chosen property, taken from the picked item's applyNum. The submit handler
	 * refuses to post while it is still empty.
	 */
	private String roomid = "";
	public Bitmap bmp = null;
	private PopupWindow popupWindow;
	private View popupWindowView;
	private List<IMMessage> list;
	private Wuyebaoxiu_adapter adapter;
	private ListView listview;
	private TextView tv_roomname;
	private EditText et_text;
	private Button btn_tijiao;
	private GridView gv_addimage;
	/**
	 * Starts at 1 and grows by one after each successful photo upload. After four uploads it is 5,
	 * and the add button then shows the limit toast. UploadAvatar also uses the value 1 to decide
	 * whether to create the grid adapter or only refresh it.
	 */
	private int page = 1;
	/**
	 * Server paths of the uploaded photos, kept index-aligned with list_id. The grid adapter
	 * displays this list directly.
	 */
	static List<String> listdrawable = null;
	/**
	 * Comma-joined photo ids sent as picid. For example, ids "7" and "9" become "7,9".
	 */
	private String tupianid = "";
	/**
	 * Complaint text after URL-encoding in UTF-8, read by tousutijiao in the background.
	 */
	private String content = "";
	private View view_add,view_wuyetitle;
	/**
	 * Server ids of the uploaded photos. Entry i belongs to the same photo as listdrawable entry
	 * i.
	 */
	static List<String> list_id;
	private static BaoXiuTouSuImage_adapter image_adapter;
	private CustomProgressDialog cpd2;
	/**
	 * JPEG written by getImageToView and read by UploadAvatar, so it must be assigned before that
	 * task starts.
	 */
	private File photoFile;
	private String img_path;
	/**
	 * Byte length of the multipart body. The progress listener divides by it to get a percentage.
	 */
	private long totalSize;
	 // 拍照请求码  
    private static final int PHOTO_REQUEST_CAMERA = 11;  
    // 从图库中选取照片请求码  
    private static final int PHOTO_REQUEST_GALLERY = 12;  
    // 裁剪照片请求码  
    private static final int PHOTO_REQUEST_CUT = 13;  


    /** 
     * 头像名称 
     */  
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Keeps the first inflated view, so returning to this fragment reuses the same layout
		// instead of inflating a fresh one.
		if (contentview == null) {
			contentview = inflater.inflate(R.layout.woyaotousu_fragement,
					container, false);
		}
		return contentview;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up only once the activity exists, because findview reads the
		// application object and system services from getActivity().
		findview();
	}

	// 选择物业的dialog
	protected void showroomDialog() {
		// The dialog is shown with the shared adapter before wuyemessge has loaded anything. When
		// that task fills list and calls notifyDataSetChanged, the open dialog's list updates in
		// place.
		LinearLayout layout = (LinearLayout) LayoutInflater
				.from(getActivity())
				.inflate(R.layout.wuyetishi_dialoge, null);
		listview = (ListView) layout.findViewById(R.id.lv_userroom);
		final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(layout);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (!AndroidTool.isFastDoubleClick()) {
					// The picked row supplies both values: its applyNum (the server "id") becomes
					// roomid and its applyName (the server "name") becomes the visible title.
					roomid = list.get(position).getapplyNum();
					tv_roomname.setText(list.get(position).getapplyName());
					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}

	private void findview() {
		view_wuyetitle = contentview.findViewById(R.id.rl_wuyename);
		et_text = (EditText) contentview
				.findViewById(R.id.et_tijiaoleirong);
		tv_roomname = (TextView) contentview
				.findViewById(R.id.tv_roomname_title);
		btn_tijiao = (Button) contentview.findViewById(R.id.btn_toushutijiao);
		// These lists are recreated on every findview call, which drops any photos attached
		// before.
		list_id = new ArrayList<String>();
		dgjApplication = (DGJApplication) getActivity().getApplication();
		loginConfig = dgjApplication.getLoginConfig();
		listdrawable = new ArrayList<String>();
		gv_addimage = (GridView) contentview
				.findViewById(R.id.gv_addimageview);
		view_add = contentview.findViewById(R.id.iv_addimage);
		et_text.clearFocus();
		list = new ArrayList<IMMessage>();
		adapter = new Wuyebaoxiu_adapter(getActivity(), list);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard when the form opens so the text box does not grab input straight
		// away.
		imm.hideSoftInputFromWindow(et_text.getWindowToken(), 0); // 隐藏输入法

		et_text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					View view = getActivity().getWindow().peekDecorView();
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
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
							Imagefangda_addtoushu_dilage.class);
					intent.putExtra("position", position);
					// Opens the enlarged view of the tapped thumbnail, passing both its index and
					// its server path.
					intent.putExtra("url", listdrawable.get(position));
					startActivity(intent);
				}
			}
		});
		view_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					// Resets the shared upload progress to 0 before a new pick, so isUploaded
					// reports idle until UploadAvatar publishes progress again.
					Wuyeguanlibaoxiumain_activity.Uploaded = 0;
					yingchangkey();
					// page counts uploads plus one. With four photos uploaded it is 5, and the
					// picker is refused.
					if (page > 4) {
						Toast.makeText(getActivity(), "最多只能上传5张图片",
								Toast.LENGTH_SHORT).show();
					} else {
						SelectPicPopupWindow();
					}
				}
			}
		});

		btn_tijiao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					yingchangkey();
					// Checks run in order: a property must be chosen first, then the text must be
					// non-empty. Only then is anything encoded or sent.
					if (roomid.equals("") || roomid == null) {
						Toast.makeText(getActivity(), "请选择物业", Toast.LENGTH_SHORT)
								.show();
					} else {
						if (et_text.getText().toString().equals("")
								|| et_text.getText().toString() == null) {
							Toast.makeText(getActivity(), "请输入投诉内容",
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								// The text is URL-encoded here before being placed in the form
								// pairs.
								content = URLEncoder.encode(et_text.getText()
										.toString(), "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							if (list_id != null || list_id.size() > 0) {

								// Builds tupianid from list_id. The first id is taken alone and
								// each later one is prefixed with a comma, so ["3","8","12"] gives
								// "3,8,12".
								for (int i = 0; i < list_id.size(); i++) {
									if (i == 0) {
										tupianid = list_id.get(i);
									} else {
										tupianid = tupianid + ","
												+ list_id.get(i);
									}
								}
							}
							// The post happens off the main thread. The result is handled in
							// tousutijiao.onPostExecute.
							new tousutijiao().execute("");
						}
					}
				}
			}
		});
		view_wuyetitle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					yingchangkey();
					// The dialog opens first and the property list is then fetched. wuyemessge
					// fills the adapter that the dialog is already showing.
					showroomDialog();
					new wuyemessge().execute("");
				}
			}
		});
	}

	/**
	 * 隐藏键盘
	 */
	private void yingchangkey() {
		// peekDecorView returns null if the window has no decor yet, so the keyboard is only
		// hidden when a view exists to take its window token from.
		View view = getActivity().getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	
	// 工单图片选择popupwind
	protected void SelectPicPopupWindow() {

		popupWindowView = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.popupwindow_photo, null);
		// The popup is focusable and fills the screen. The background drawable lets it be
		// dismissed by touches outside its content.
		popupWindow = new PopupWindow(popupWindowView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.PopupAnimation);

		TextView tv_gallery = (TextView) popupWindowView
				.findViewById(R.id.layout_gallery);
		TextView tv_photo = (TextView) popupWindowView
				.findViewById(R.id.layout_photo);
		Button canel_btn = (Button) popupWindowView
				.findViewById(R.id.tv_exit_canel);

		tv_gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int sdkVer = Build.VERSION.SDK_INT;
				Intent intent = new Intent(getActivity(), AlbumsActivity.class);
				// AlbumsActivity reports its choice through the static UserInfo.photoImage, which
				// onActivityResult reads for this request code.
				startActivityForResult(intent, GET_IMAGE_FROM_PHONE);
				// Clears the previous selection so that backing out of the album does not re-crop
				// the last picked photo.
				UserInfo.photoImage = null;
				if (popupWindow != null) {
					popupWindow.dismiss();
					// Popup and view are dropped after dismissal because each SelectPicPopupWindow
					// call builds new ones.
					popupWindowView = null;
					popupWindow = null;
				}
			}
		});

		tv_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasSdcard()) {
					imageUriFromCamera = null;
					// Creates a MediaStore row first and passes its Uri as EXTRA_OUTPUT, so the
					// camera writes the photo there. onActivityResult later queries that Uri for
					// the file path.
					imageUriFromCamera = createImagePathUri(90);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriFromCamera);
					startActivityForResult(intent, GET_IMAGE_BY_CAMERA);					
				} else {
					// Without mounted external storage the camera is not launched and only a toast
					// is shown. The popup is closed either way.
					showToast("当前没有SD卡可以存储图片");
				}
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindowView = null;
					popupWindow = null;
				}
			}
		});
		
		canel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindowView = null;
					popupWindow = null;
				}
			}
		});
		// Anchored to the submit button only to get a window token; Gravity.CENTER with zero
		// offsets centres it on screen.
		popupWindow.showAtLocation(btn_tijiao, Gravity.CENTER, 0, 0);

	}

	/**
	 * 提示用户去开启无线网络
	 */
	public void openWirelessSet() {
		ToastUtils.showToast(getActivity(), getResources().getString(
				R.string.network_not_connected));
	}

	class tousutijiao extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Posts the complaint as form pairs of question, companyid, username, token and picid.
			// The server's JSON reply is returned as text for onPostExecute.
			String URL = "/index.php/repair/repair/complaint_submit";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			NameValuePair npcompanyid = new BasicNameValuePair("companyid",
					roomid);
			NameValuePair npquestion = new BasicNameValuePair("question",
					content);
			NameValuePair picid = new BasicNameValuePair("picid", tupianid);
			list.add(npquestion);
			list.add(npcompanyid);
			list.add(npusername);
			Log.i(TAG, "id:" + tupianid);
			list.add(nptoken);
			list.add(picid);
			String str = MyHttpClient.executeRequest("https://server.example" + URL, list);
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("status");
				// Only status 0 is acted on. The hosting activity gets result code 100 with its
				// own intent and finishes with a left-to-right slide, and TSDCLtoushu_fragement's
				// static isonResume flag is set. Any other status, or unparsable JSON, leaves the
				// form as it is with no message.
				if (code == 0) {
					TSDCLtoushu_fragement.isonResume = true;
					Toast.makeText(getActivity(), "投诉已提交", Toast.LENGTH_SHORT)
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

	class wuyemessge extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Fetches the properties available to the logged-in user, sending only username and
			// token.
			String path = "/index.php/repair/repair/get_company";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			list.add(npusername);
			list.add(nptoken);
			String str = MyHttpClient.executeRequest("https://server.example" + path, list);
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i(TAG, result);
			try {
				JSONObject jsob = new JSONObject(result);
				int errno = jsob.getInt("status");
				if (errno == 0) {
					// Expects {"status":0,"result":[{"id":..,"name":..},..]}. The shared list is
					// cleared before refilling, so repeated opens do not duplicate rows.
					JSONArray array = jsob.getJSONArray("result");
					list.clear();
					for (int i = 0; i < array.length(); i++) {
						JSONObject obt = array.getJSONObject(i);
						IMMessage imms = new IMMessage();
						imms.setapplyName(obt.getString("name"));
						imms.setapplyNum(obt.getString("id"));
						list.add(imms);
					}
					adapter.notifyDataSetChanged();
				} else {
					// Any non-zero status shows the server's msg text instead of changing the
					// list.
					Toast.makeText(getActivity(), jsob.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	class shujutijiao extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			list.add(npusername);
			list.add(nptoken);
			return null;
		}

	}

	/**
	 * 图片选择
	 */
	public class BaoXiuTouSuImage_adapter extends BaseAdapter {

		Context context;
		LayoutInflater inflater;
		List<String> lista;
		private FinalBitmap fb;

		/**
		 * Keeps a reference to the caller's list rather than a copy, so adding to or removing from
		 * listdrawable followed by notifyDataSetChanged is enough to refresh the grid.
		 */
		public BaoXiuTouSuImage_adapter(Context context, List<String> paths) {
			fb = FinalBitmap.create(context);
			lista = paths;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Adds one extra cell for the add tile until five photos are held. With 3 paths it
			// returns 4, with 5 paths it returns 5, and with a null list it returns 0.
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
			viewhodler hodler;

			if (convertView == null) {
				hodler = new viewhodler();
				convertView = inflater
						.inflate(R.layout.tousubaoxiu_image, null);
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

			// The cell one past the last path is the add tile. With 2 paths, position 2 gives 3 >
			// 2, so it shows iv_add and hides the thumbnail.
			if (position + 1 > lista.size()) {
				hodler.iv_add.setVisibility(View.VISIBLE);
				hodler.iv_icon.setVisibility(View.GONE);
			} else {
				hodler.iv_add.setVisibility(View.GONE);
				hodler.iv_icon.setVisibility(View.VISIBLE);
				// FinalBitmap loads the server path into the image view.
				fb.display(hodler.iv_icon, lista.get(position));
			}

			// Listeners are reattached on every bind because recycled cells keep the old ones,
			// which capture an older position.
			hodler.iv_icon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping a thumbnail deletes it at once, with no confirmation.
					removeImage(position);
				}
			});
			hodler.iv_add.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SelectPicPopupWindow();
				}
			});
			return convertView;
		}

		private class viewhodler {
			ImageView iv_icon, iv_add, iv_dlete;
		}

	}

	/**
	 * Removes the same index from both lists, which keeps paths and ids aligned, then refreshes
	 * the grid if an adapter exists. It is static so the adapter's click handler can call it
	 * without a fragment reference.
	 */
	public static void removeImage(int position) {
		if (null != listdrawable) {
			listdrawable.remove(position);
		}
		if (null != list_id) {
			list_id.remove(position);
		}
		if (image_adapter != null) {
			image_adapter.notifyDataSetChanged();
		}
	}

	private void getImageToView(byte[] data) {
		if (data != null) {
			// Recycles the previous decoded bitmap before decoding the new bytes, so only one full
			// image is held in memory at a time.
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
			bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			FileOutputStream outStream = null;
			File file = new File("/sdcard/dgj/");
			file.mkdirs();// 创建文件夹
			// The millisecond timestamp gives each saved crop its own file name, such as
			// Dgj_<millis>.jpg.
			String filename = "/sdcard/dgj/" + "Dgj_"
					+ System.currentTimeMillis() + ".jpg";
			try {
				outStream = new FileOutputStream(filename);
				// Re-encodes as JPEG at quality 80 before upload.
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (outStream != null) {
					try {
						outStream.flush();
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// photoFile must be set before UploadAvatar starts, since the task reads this field
			// rather than taking a parameter.
			photoFile = new File(filename);
			boolean flag = validateInternet();
			// With no connected network the image stays saved on disk but is not uploaded, and
			// validateInternet has already shown the toast.
			if (flag) {
				UploadAvatar uploadTask = new UploadAvatar();
				uploadTask.execute();
			}
		}
	}

	/**
	 * 上传图片任务
	 * 
	 */
	class UploadAvatar extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			// The progress dialog is created here and dismissed in onPostExecute. A back key press
			// is swallowed and outside touches are ignored, so it cannot be closed mid-upload.
			cpd2 = CustomProgressDialog.createDialog(getActivity());
			cpd2.setMessage("上传图片中...");
			cpd2.show();
			cpd2.setCanceledOnTouchOutside(false);
			cpd2.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,
						KeyEvent keyEvent) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// 当在后台进行提交动作时，会不断的调用该方法，显示提交百分比
			Wuyeguanlibaoxiumain_activity.Uploaded = values[0];
			if (cpd2 != null) {
				cpd2.setMessage("已上传：" + values[0] + "%");
			}
		}

		@Override
		protected String doInBackground(String... strings) {
			String serverResponse = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpPost httpPost;
			try {
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new CustomMultiPartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// Converts bytes written into a percentage of totalSize. For
								// example, 51200 of 204800 bytes gives 25.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});
				String URL = "/index.php/repair/repair/upload_pic";
				httpPost = new HttpPost("https://server.example" + URL);
				System.out.println(photoFile.getAbsolutePath());
				System.out.println(loginConfig.getUsername());
				multipartContent.addPart("pic", new FileBody(photoFile));
				multipartContent.addPart("token", new StringBody(String.valueOf(loginConfig.getApp_token()), Charset.forName("UTF-8")));
				multipartContent.addPart("username", new StringBody(String.valueOf(loginConfig.getUsername()), Charset.forName("UTF-8")));
				// totalSize is read after all three parts are added and before execute. That way
				// the listener divides by the full body length when the body is written.
				totalSize = multipartContent.getContentLength();

				// Send it
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost,
						httpContext);
				// Any exception leaves serverResponse null, which onPostExecute then fails to
				// parse.
				serverResponse = EntityUtils.toString(response.getEntity());
				System.out.println(serverResponse);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return serverResponse;
		}

		@Override
		protected void onPostExecute(String jsonstr) {
			Log.i(TAG, "image" + jsonstr);
			cpd2.dismiss();
			try {
				JSONObject jsonObj = new JSONObject(jsonstr);
				// A successful reply carries result.id and result.path. These are appended
				// together so both lists stay aligned, and the standalone add button is hidden
				// because the grid's own add tile takes over.
				if (jsonObj.getInt("status") == 0) {
					JSONObject obt = jsonObj.getJSONObject("result");
					String id = obt.getString("id");
					String image = obt.getString("path");
					listdrawable.add(image);
					list_id.add(id);
					view_add.setVisibility(View.GONE);
					// The first successful upload creates the adapter and attaches it to the grid.
					// Later ones only notify it, because it already holds a reference to
					// listdrawable.
					if (page == 1) {
						image_adapter = new BaoXiuTouSuImage_adapter(getActivity(), listdrawable);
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
				// A reply that is not valid JSON shows the parser-failure message and returns
				// before the superclass call.
				Toast.makeText(getActivity(),
						getResources().getString(R.string.xml_parser_failed),
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(jsonstr);
		}
	}

	private Uri createImagePathUri(int degree){
		String status = Environment.getExternalStorageState();  
		// The image name is the capture time formatted as yyyyMMdd_HHmmss.
		SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);  
		long time = System.currentTimeMillis();  
		String imageName = timeFormatter.format(new Date(time));  
		ContentValues values = new ContentValues(4);  
		// The row is always tagged with orientation 90 and the JPEG mime type.
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, 90);  
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName);  
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);  
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		Uri imageFilePath;
		// Inserts into the external image collection when storage is mounted, otherwise into the
		// internal one. The returned Uri is where the camera writes.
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
	 * 返回true，网络可用，可正常请求，否则网络不可用，不能直接请求
	 * 
	 * @return
	 */
	public boolean validateInternet() {
		boolean flag = false;
		// 创建一个连接管理器
		ConnectivityManager cwjManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取网络的连接情况
		if (cwjManager == null) {
			openWirelessSet();
			// 提示开启网络
		} else {
			// Returns true as soon as any network reports CONNECTED. If none does, or the manager
			// is missing, the user sees the not-connected toast and the method returns false.
			NetworkInfo[] info = cwjManager.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
			openWirelessSet();
			// 提示开启网络
		}
		return flag;
	}

	public int readPictureDegree(String pathName) {  
		int degree = 0;  
		// 从指定路径下读取图片，并获取其EXIF信息  
		ExifInterface exifInterface;  
		try {  
			exifInterface = new ExifInterface(pathName);  
			// 获取图片的旋转信息  
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,  
					ExifInterface.ORIENTATION_NORMAL);  
			// Maps the EXIF tag to a rotation in degrees. Normal, flipped or unknown orientations,
			// and unreadable files, all yield 0.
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
	private String saveCroppedImage(Bitmap bmp) {
		SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);  
		long time = System.currentTimeMillis();  
		// Names the file dgj_ plus the second-resolution timestamp, for example
		// dgj_yyyyMMdd_HHmmss.jpg under /sdcard/dgj.
		String imageName = "dgj_" + timeFormatter.format(new Date(time)) + ".jpg"; 
		FileOutputStream outStream = null;
		File file = new File("/sdcard/dgj/");
		file.mkdirs();// 创建文件夹
		String filename = "/sdcard/dgj/" + imageName;
		try {
			outStream = new FileOutputStream(filename);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (outStream != null) {
				try {
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return filename;
	}
	/**
	 * MediaStore Uri prepared for the current camera capture. It is set just before the camera is
	 * launched and read back when its result arrives.
	 */
	public Uri imageUriFromCamera = null;
	
	public void showToast(String msg) {
		ToastUtils.showToast(getActivity(), msg);
	}
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		//照片获取成功后跳转到调整尺寸的activity
		if (requestCode == GET_IMAGE_FROM_PHONE) {
			// The album result is handled before the RESULT_CANCELED check and is driven by
			// UserInfo.photoImage rather than by data. The chosen path and its EXIF rotation are
			// passed to ClipImageActivity.
			if (UserInfo.photoImage != null) {
				String imgPath = UserInfo.photoImage.getImagePath();
				int degree = readPictureDegree(UserInfo.photoImage.getImagePath());
				System.out.println("照片输出路径：" + " = " + imgPath);
				System.out.println("照片方向：" + " = " + degree);
				Intent intent = new Intent(getActivity(), ClipImageActivity.class);
				intent.putExtra("degree", degree);
				intent.putExtra("imgPath", imgPath);
				startActivityForResult(intent, CROP_IMAGE);
			}
		}		
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}  
		// The cropped image arrives as a JPEG byte array under "bitmap" and is only processed when
		// the returned result code equals CROP_IMAGE.
		if (data != null && resultCode == CROP_IMAGE) {
			if (data.getByteArrayExtra("bitmap") != null) {
				getImageToView(data.getByteArrayExtra("bitmap"));
			}
		}				
		switch (requestCode) {
		
			case GET_IMAGE_BY_CAMERA:
				if(imageUriFromCamera != null){
				    Cursor cursor = getActivity().getContentResolver().query(imageUriFromCamera, null, null, null, null);
				    cursor.moveToFirst();
				    // Reads the second column of the row stored at imageUriFromCamera as the file
				    // path. Its EXIF rotation is then sent with it to the crop screen.
				    String imgPath = cursor.getString(1);
				    int degree = readPictureDegree(imgPath);
					System.out.println("照片输出路径：" + " = " + imgPath);
					System.out.println("照片方向：" + " = " + degree);
				    cursor.close();
				    Intent intent = new Intent(getActivity(), ClipImageActivity.class);
				    intent.putExtra("degree", degree);
				    intent.putExtra("imgPath", imgPath);
				    startActivityForResult(intent, CROP_IMAGE);
				}
			break;
			default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);  
	}  

	public void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a square crop returned inline as data, with a 1:1
		// aspect and a 320 by 320 output.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	
	public boolean hasSdcard() {
		String status = Environment.getExternalStorageState();
		// Only the fully mounted state counts. Read-only or absent storage returns false.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isUploaded() {
		// Reports true when no upload is in progress: progress is 0 (reset before a pick) or 100
		// (finished). Anything in between means UploadAvatar is still sending.
		if (Wuyeguanlibaoxiumain_activity.Uploaded == 0 || Wuyeguanlibaoxiumain_activity.Uploaded == 100) {
			return true;
		}
		return false;
	}

}
