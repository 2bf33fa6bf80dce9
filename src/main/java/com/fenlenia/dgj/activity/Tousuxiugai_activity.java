/*
 * Loads one complaint by the id passed in the intent, lets the user change its company, text and
 * attached images, then posts the changed complaint back to the server. On creation the views are
 * wired and chaxuntousu fills roomid, the text box and the two image lists from the server's
 * detail record. New images go from the picker popup through onActivityResult to
 * ClipImageActivity, come back as image bytes, and are written to a file and uploaded by
 * UploadAvatar, whose reply adds an id and a path to the lists. The submit button joins the image
 * ids and runs tousutijiao. listdrawable and listimage are static lists kept index-aligned, so
 * removeImage and every add step must touch both at the same position.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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

import com.fenlenia.dgj.R;
import com.fenlenia.dgj.adapter.Wuyebaoxiu_adapter;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.fragment.TSDCLtoushu_fragement;
import com.fenlenia.dgj.ui.ClipImageActivity;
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
 * Fields here are shared between the click handlers and the AsyncTask inner classes; their
 * onPostExecute methods run on the main thread and write these fields directly.
 */
public class Tousuxiugai_activity extends Activity {
	public final String TAG = "Tousuxiugai_activity";
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	TextView tv_roomname;
	private ListView listview;
	/**
	 * Company id sent as company_id; an empty string means none is chosen. chaxuntousu fills it
	 * from the loaded complaint, and picking a row in the company dialog overwrites it.
	 */
	String roomid = "";
	public Bitmap bmp = null;
	private View view_add;
	private GridView gv_addimage;
	/**
	 * Static so the static removeImage can notify it; it stays null until chaxuntousu or
	 * UploadAvatar first builds it.
	 */
	private static BaoXiuTouSuImage_adapter image_adapter;
	/**
	 * Display paths of the attached images, index-aligned with listimage; the grid adapter reads
	 * this list directly.
	 */
	static List<String> listdrawable = null;
	private View view_wuyetitle;
	private Button btn_tijiao;
	private View popupWindowView;
	private PopupWindow popupWindow;
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";// 头像文件名称
    private static final int PHOTO_REQUEST_CAMERA = 11;// 拍照
    private static final int PHOTO_REQUEST_GALLERY = 12;// 从相册中选择
    private static final int PHOTO_REQUEST_CUT = 13;// 结果
    public static final int GET_IMAGE_BY_CAMERA = 5001;
    public static final int GET_IMAGE_FROM_PHONE = 5002;
    public static final int CROP_IMAGE = 5003;
    /**
     * Counter checked against 4 by the add button and used by UploadAvatar to decide whether to
     * build or refresh the adapter. Loading sets it to the number of existing images (it stays 1
     * when there are none) and each upload adds one; removeImage never lowers it.
     */
    int page = 1;
    /**
     * File written by getImageToView and read by UploadAvatar, so it must be set before that task
     * runs.
     */
    private File photoFile;
    private CustomProgressDialog cpd2;
    /**
     * Full multipart body length, set inside UploadAvatar before the request runs; the progress
     * listener divides by it.
     */
    private long totalSize;
    private EditText et_text;
    /**
     * Comma-joined image ids built on submit, e.g. ids 7 and 9 give "7,9".
     */
    private String tupianid = "";
    /**
     * Question text after URL encoding, filled just before tousutijiao runs.
     */
    private String content = "";
    private String img_path;//图片路径
    /**
     * MediaStore row created before the camera starts; onActivityResult queries it to find the
     * photo's file path.
     */
    public Uri imageUriFromCamera = null;
    /**
     * Complaint id from the launching intent's "id" extra; both the detail query and the change
     * request send it.
     */
    String id="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiugaitousu);
		id = getIntent().getStringExtra("id");
		// Created before findview and the loading task because chaxuntousu appends to it and the
		// static field has no initializer; each new activity instance starts with an empty list.
		listimage = new ArrayList<String>();
		findview();
		// Runs after findview so the views and listdrawable exist when the result arrives.
		new chaxuntousu().execute("");
	}
	/**
	 * Closes the screen without sending a change; images already uploaded through UploadAvatar
	 * remain on the server.
	 */
	public void LayoutOnclick(View v) {
		finish();
	}
	/**
	 * Hides the soft keyboard before any dialog, popup or new screen opens. peekDecorView returns
	 * null while the window has no decor view yet, hence the check.
	 */
	private void yingchangkey() {
		View view = getWindow().peekDecorView(); // 隐藏输入法
												 // 此方法需要一个View,从而得到Window
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	/**
	 * Shows an empty company list in a dialog; wuyemessge, started by the caller right after this,
	 * sets the adapter once the server replies. A row click copies that entry's id and name and
	 * closes the dialog.
	 */
	protected void showroomDialog() {
		// 加载布局文件
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.wuyetishi_dialoge, null);
		// 获得控件对象
		listview = (ListView) layout.findViewById(R.id.lv_userroom);

		// 创建Builder对象
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		// 设置窗口内容
		dialog.getWindow().setContentView(layout);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long itemId) {
				// list holds the entries built by wuyemessge, where applyNum carries the company
				// id and applyName the display name.
				roomid = list.get(position).getapplyNum();
				tv_roomname.setText(list.get(position).getapplyName());
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	private List<IMMessage> list;
	private void findview() {
		view_wuyetitle = findViewById(R.id.rl_wuyename);
		et_text = (EditText)findViewById(R.id.et_tijiaoleirong);
		tv_roomname = (TextView)findViewById(R.id.tv_roomname_title);
		btn_tijiao = (Button)findViewById(R.id.btn_toushutijiao);
		dgjApplication = (DGJApplication) getApplication();
		loginConfig = dgjApplication.getLoginConfig();
		listdrawable = new ArrayList<String>();
		gv_addimage = (GridView)findViewById(R.id.gv_addimageview);
		view_add= findViewById(R.id.iv_addimage);
		// Tapping the text box forces the soft keyboard open, because other handlers here hide it.
		et_text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View view = getWindow().peekDecorView(); // 弹出输入法
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
				inputManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			}
		});
		gv_addimage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position passed on is an index into listdrawable and listimage, the same
				// index that removeImage takes.
				yingchangkey();
				Intent intent = new Intent();
				intent.setClass(Tousuxiugai_activity.this, Imagefangda_toushuxiugai_dilage.class);
				intent.putExtra("position", position);
				intent.putExtra("url", listdrawable.get(position));
				startActivity(intent);
			}
		});
		//添加图片
		view_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yingchangkey();
			// With page starting at 1 and one added per upload, the button stops offering the
			// picker once page reaches 5. The adapter's own add cell calls SelectPicPopupWindow
			// without this check.
			if(page>4){
					Toast.makeText(Tousuxiugai_activity.this, "最多只能上传5张图片", Toast.LENGTH_SHORT).show();
				}else{
					SelectPicPopupWindow();
				}
			}
		});
		btn_tijiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yingchangkey();
				// Validation order: a company must be chosen before the text is checked, and each
				// failure only shows a toast.
				if(roomid.equals("")||roomid == null){
					Toast.makeText(Tousuxiugai_activity.this, "请选择物业", Toast.LENGTH_SHORT).show();
				}else{
					if(et_text.getText().toString().equals("")||et_text.getText().toString() == null){
						Toast.makeText(Tousuxiugai_activity.this, "请输入投诉内容", Toast.LENGTH_SHORT).show();
					}else{
						try {
							// UTF-8 URL encoding, so for example a space becomes "+", before the
							// text goes out as the question parameter.
							content = URLEncoder.encode(et_text.getText().toString(), "utf-8");
						}catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// The first id is assigned and each later id is appended after a comma, so
						// the order matches listimage.
						if(listimage.size()>0||listimage!=null){
							for (int i = 0; i < listimage.size(); i++) {
								if (i== 0) {
									tupianid = listimage.get(i);
								}else {
									tupianid = tupianid + ","+listimage.get(i);
								}
							}
						}
						new tousutijiao().execute("");
					}
				}
			}
		});
		view_wuyetitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yingchangkey();
				// The dialog opens at once and the company list is fetched again on every tap;
				// rows appear when that request returns.
				showroomDialog();

					new wuyemessge().execute("");
				}
		});
	}
	
	//投诉提交
	class tousutijiao extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Change request: sends the complaint id, the chosen company_id, the encoded question,
			// the joined picid string and the login token.
			String url = "/index.php/repair/repair/change_complaint";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npid = new BasicNameValuePair("id",id);
			NameValuePair npcompanyid = new BasicNameValuePair("company_id",
					roomid);
				NameValuePair npquestion = new BasicNameValuePair("question",
						content);
			NameValuePair picid = new BasicNameValuePair("picid",
					tupianid);
			list.add(npquestion);
			list.add(npcompanyid);
			list.add(npid);
			list.add(nptoken);
			list.add(picid);
			// The response body returned here is handed to onPostExecute on the main thread.
			return (MyHttpClient.executeRequest("https://server.example" + url, list));
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Only status 0 counts as success; any other status or a parse error is just
				// logged, and the screen stays open.
				JSONObject js = new JSONObject(result);
				int code = js.getInt("status");
				if(code==0){
					Toast.makeText(Tousuxiugai_activity.this,"修改成功,大管家为您服务", Toast.LENGTH_SHORT).show();
					// Hands the launching intent back with result code 100 before finishing.
					setResult(100, getIntent());
					finish();
					// overridePendingTransition must come right after finish for the exit
					// animation to apply; finish only schedules teardown, so the static flag below
					// is still set.
					overridePendingTransition(R.anim.from_left_to_right_in,R.anim.from_left_to_right_out);
					TSDCLtoushu_fragement.isonResume = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "tousu"+ result);
		}
	}
	
	//投诉数据提交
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
	
	//得到物业列表
	class wuyemessge extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/repair/repair/get_company";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			list.add(npusername);
			list.add(nptoken);
			return (MyHttpClient.executeRequest("https://server.example" + url, list));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i(TAG, result);
			// The field is replaced on every reply, so a row click always indexes the list that
			// backs the current adapter.
			list = new ArrayList<IMMessage>();
			JSONObject obt;
			JSONArray tstb;
			try {
				JSONObject jt = new JSONObject(result);
				tstb = jt.getJSONArray("result");
				for (int i = 0; i < tstb.length(); i++) {
						obt= tstb.getJSONObject(i);
						IMMessage imms =new IMMessage();
						imms.setapplyName(obt.getString("name"));
						imms.setapplyNum(obt.getString("id"));
						list.add(imms);
				}
				Wuyebaoxiu_adapter adapter = new Wuyebaoxiu_adapter(Tousuxiugai_activity.this, list);
				// listview belongs to the most recently shown dialog, so the rows land in
				// whichever dialog is open.
				listview.setAdapter(adapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Grid adapter showing one cell per image plus a trailing add cell while there are fewer than
	 * five images.
	 */
	public class BaoXiuTouSuImage_adapter extends BaseAdapter {
		private FinalBitmap fb;
		List<String> lista;
		Context context;
		LayoutInflater inflater;
		public BaoXiuTouSuImage_adapter(Context c, List<String> list) {
			fb = FinalBitmap.create(c);
			this.lista = list;
			context = c;
			inflater = LayoutInflater.from(c);
		}
		public int getCount() {
			// A null list gives 0 cells; under 5 images adds one add cell, e.g. 3 images give 4
			// cells, while 5 images give exactly 5 cells with no add cell.
			return lista == null ? 0 : lista.size() < 5?lista.size() + 1:lista.size();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses recycled cells through the holder stored in the view tag, then switches each cell
		 * between add mode and image mode.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			viewhodler hodler;
			if (convertView == null) {
				hodler = new viewhodler();
				convertView = inflater.inflate(R.layout.tousubaoxiu_image, null);
				hodler.iv_icon = (ImageView) convertView.findViewById(R.id.baoxiutousu_image);
				hodler.iv_add = (ImageView) convertView.findViewById(R.id.iv_addimage_1);
				hodler.iv_dlete = (ImageView)convertView.findViewById(R.id.iv_shanchu);
				convertView.setTag(hodler);
			}else{
				hodler = (viewhodler) convertView.getTag();
			}
			// True only for position == lista.size(), the trailing add cell.
			if((position+1)>lista.size()){
				hodler.iv_add.setVisibility(View.VISIBLE);
				hodler.iv_icon.setVisibility(View.GONE);
			}else{
				hodler.iv_add.setVisibility(View.GONE);
				hodler.iv_icon.setVisibility(View.VISIBLE);
				// FinalBitmap loads the stored path or URL into the view.
				fb.display(hodler.iv_icon, lista.get(position));
			}

			// Set again on every bind because recycled cells may have been add cells or image
			// cells before.
			hodler.iv_add.setOnClickListener(new View.OnClickListener() {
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
	//选择图片类型
		protected void SelectPicPopupWindow() {
			// Full-screen focusable popup; a background drawable is set because a PopupWindow
			// without one does not dismiss on outside touches or the back key.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupWindowView = inflater.inflate(R.layout.popupwindow_photo, null);
			popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setAnimationStyle(R.style.PopupAnimation);
			TextView tv_gallery = (TextView) popupWindowView.findViewById(R.id.layout_gallery);
			TextView tv_photo = (TextView) popupWindowView.findViewById(R.id.layout_photo);
			Button canel_btn = (Button) popupWindowView.findViewById(R.id.tv_exit_canel);
			// 相册选图
			tv_gallery.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int version = Build.VERSION.SDK_INT;
					Intent intent = new Intent(Tousuxiugai_activity.this, AlbumsActivity.class);
					startActivityForResult(intent, GET_IMAGE_FROM_PHONE);
					// Cleared so that onActivityResult only acts on an image picked in this round;
					// the result arrives later on the main thread, so clearing after the start
					// call is enough.
					UserInfo.photoImage = null;
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindowView = null;
						popupWindow = null;
				}

				}
			});
			// 拍照
			tv_photo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (hasSdcard()) {
						imageUriFromCamera = null;
						// A MediaStore row is inserted first so the camera writes its photo into
						// that URI, which onActivityResult later queries for the file path.
						imageUriFromCamera = createImagePathUri(90);
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriFromCamera);
						startActivityForResult(intent, GET_IMAGE_BY_CAMERA);

					} else {
						showToast("当前没有SD卡可以存储图片");
					}
					// Every option dismisses the popup and drops both references, so the next call
					// builds a fresh one.
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindowView = null;
						popupWindow = null;
				}
					}
			});
			canel_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindowView = null;
						popupWindow = null;
				}
					}
			});
			// The submit button only supplies a window token; the popup is centred on screen.
			popupWindow.showAtLocation(btn_tijiao, Gravity.CENTER, 0, 0);
		}
		
		 /***
	     * 读取图片的旋转角度
	     * @param path
	     */
	    public int readPictureDegree(String path) {
	    	int degree =0;
	        try {
	                ExifInterface exifInterface = new ExifInterface(path);
	                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
	                switch (orientation) {
	                case ExifInterface.ORIENTATION_NORMAL:
	                	    degree =0;
	                        break;
	                case ExifInterface.ORIENTATION_ROTATE_90:
	                	    degree =90;
	                        break;
	                case ExifInterface.ORIENTATION_ROTATE_180:
	                	    degree =180;
	                        break;
	                case ExifInterface.ORIENTATION_ROTATE_270:
	                	    degree =270;
	                        break;
	                }
	        } catch (IOException e) {
	                e.printStackTrace();
	        }
	        return degree;
	    }
	    
	    /***
	     * 保存图片
	     * @param bitmp
	     */
	    private String saveCroppedImage(Bitmap bitmp) {
			// 以下是保存文件代码
			SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
			long time = System.currentTimeMillis();
			String imageName = timeFormatter.format(new Date(time));
			FileOutputStream fOut = null;
			File file = new File("/sdcard/dgj/");
			file.mkdirs();
			String fileName = "/sdcard/dgj/" + imageName + ".jpg";
			try {
				fOut = new FileOutputStream(fileName);
				bitmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} finally {
				if (fOut != null) {
					try {
						fOut.flush();
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return fileName;
		}

	    /**
	     * 获取裁剪后的图片，保存到本地并上传
	     * @param bte
	     */
	    private void getImageToView(byte[] bte) {
	            if (bte != null) {
	                    // The earlier bitmap is recycled first so only one decoded image is held
	                    // at a time.
	                    if(bmp != null){
	                            bmp.recycle();
	                            bmp =null;
	                    }
	                    bmp = BitmapFactory.decodeByteArray(bte, 0, bte.length);
	                    FileOutputStream fOut = null;
	                    File file= new File("/sdcard/dgj/");
	                    file.mkdirs();// 创建文件夹
	                    String fileName = "/sdcard/dgj/" + "Dgj_" + System.currentTimeMillis() + ".jpg";
	                    try {
	                            fOut = new FileOutputStream(fileName);
	                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
	                    } catch (FileNotFoundException e1) {
	                            e1.printStackTrace();
	                    } finally {
	                            if (fOut != null) {
	                                    try {
	                                            fOut.flush();
	                                            fOut.close();
	                                    } catch (IOException e) {
	                                            e.printStackTrace();
	                                    }
	                            }
	                    }
	                    photoFile = new File(fileName);
	                    // When no network is connected, validateInternet shows a toast and the
	                    // file stays on disk without being uploaded.
	                    if(validateInternet()){
	                            UploadAvatar gTask = new UploadAvatar();
	                            gTask.execute();// 上传图片
	                    }
	            }
	}
	    /**
		 * Create a path where we will place our picture in the user's public
		 * pictures directory and return the URI to it.
		 */
		private Uri createImagePathUri(int op) {
			Uri imageFilePath;
			String status = Environment.getExternalStorageState();
			SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
			long time = System.currentTimeMillis();
			String imageName = timeFormatter.format(new Date(time));
			// 原图的URI
			ContentValues values = new ContentValues(4);
			values.put(MediaStore.Images.Media.ORIENTATION, 90);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
			values.put(MediaStore.Images.Media.DATE_TAKEN, time);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// 判断SD卡是否可用
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				imageFilePath = Tousuxiugai_activity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				imageFilePath = Tousuxiugai_activity.this.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
			}
			return imageFilePath;
		}
	/**
	 * Multipart upload of photoFile with token and username, showing percentage progress in a
	 * dialog; the server reply supplies the id and path of the new image.
	 */
	class UploadAvatar extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			// Kept in a field so onProgressUpdate and onPostExecute can reach the same dialog.
			cpd2 = CustomProgressDialog.createDialog(Tousuxiugai_activity.this);
			cpd2.setMessage("上传图片中...");
			cpd2.show();
			cpd2.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (cpd2 != null) {
				cpd2.setMessage("已上传：" + values[0] + "%");
			}
		}
		@Override
		protected String doInBackground(String... params) {
			String htmlTxt = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			try {
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						// Percentage of bytes written, e.g. 50,000 of 200,000 bytes gives 25.
						publishProgress((int) ((num / (float) totalSize) * 100));
					}
				});
				String url = "/index.php/repair/repair/upload_pic";
				HttpPost httpPost = new HttpPost("https://server.example"+url);
				System.out.println(photoFile.getAbsolutePath());
				System.out.println(loginConfig.getUsername());
				multipartContent.addPart("pic", new FileBody(photoFile));
				multipartContent.addPart("token",new StringBody(String.valueOf(loginConfig.getApp_token()), Charset.forName("UTF-8")));
				multipartContent.addPart("username",new StringBody( String.valueOf(loginConfig.getUsername()), Charset.forName("UTF-8")));
				// Computed after all parts are added; the listener only fires while the body is
				// written during execute, so totalSize is ready by then.
				totalSize = multipartContent.getContentLength();
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost,httpContext);
				// On any exception htmlTxt stays null; parsing a null result in onPostExecute then
				// ends in one of its catch blocks.
				htmlTxt = EntityUtils.toString(response.getEntity());
				System.out.println(htmlTxt);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return htmlTxt;
		}
		@Override
		protected void onPostExecute(String result) {
			Log.i("Tousuxiugai_activity", "image" + result);
			cpd2.dismiss();
			String image;
			String id;
			JSONObject jsonObj;
			JSONObject obt;
			try {
				jsonObj = new JSONObject(result);
				int  status=jsonObj.getInt("status");
				// On success the new id and path are appended at the same index of both lists, and
				// the separate add view is hidden because the grid's trailing cell takes over
				// adding.
				if (status == 0) {
					obt = jsonObj.getJSONObject("result");
					id = obt.getString("id");
					image = obt.getString("path");
					listdrawable.add(image);
					listimage.add(id);
					view_add.setVisibility(View.GONE);
					// Builds the adapter when page is 1, otherwise refreshes the existing one;
					// e.g. two loaded images give page 2, so an upload only refreshes and page
					// becomes 3.
					if (page == 1) {
						image_adapter = new BaoXiuTouSuImage_adapter(
								Tousuxiugai_activity.this, listdrawable);
						gv_addimage.setAdapter(image_adapter);
					} else {
						image_adapter.notifyDataSetChanged();
					}
					gv_addimage.setVisibility(View.VISIBLE);
					page = page + 1;
				} else {
					Toast.makeText(Tousuxiugai_activity.this, "提交图片失败", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				Toast.makeText(
						Tousuxiugai_activity.this,
						getResources().getString(R.string.xml_parser_failed), Toast.LENGTH_SHORT)
						.show();
				e.printStackTrace();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	/**
     * 检查网络是否可用
     * @return
     */
    public boolean validateInternet() {
            ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cManager ==null) {
                    openWirelessSet();
                    return false;
            }
            NetworkInfo ni[] = cManager.getAllNetworkInfo();
            if (ni ==null) {
                    openWirelessSet();
                    return false;
            }
            for (int i = 0; i < ni.length; i++) {
                    if (ni[i].getState() == NetworkInfo.State.CONNECTED)
                            return true;
            }
            openWirelessSet();
            return false;
    }
	/**
	 * 检查是否存在SDCard
	 *
	 * @return
	 */
	public boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	public void showToast(String text) {
		ToastUtils.showToast(this, text);
	}
	/**
	 * Only shows the not-connected toast; it opens no settings screen.
	 */
	public void openWirelessSet(){
		ToastUtils.showToast(this, getResources()
				.getString(R.string.network_not_connected));
	}
	 /**
     * onActivityResult
     */
	  public void onActivityResult(int requestCode, int resultCode,Intent intent) {
			// Checked before the cancel test, keyed on UserInfo.photoImage being set rather than
			// on the result code.
			if (requestCode == GET_IMAGE_FROM_PHONE && UserInfo.photoImage!= null) {
				String imgpath = UserInfo.photoImage.getImagePath();
				int degree = readPictureDegree(UserInfo.photoImage.getImagePath());
				System.out.println("照片输出路径： = " + imgpath);
				System.out.println("照片方向： = " + degree);
				Intent in = new Intent(this, ClipImageActivity.class);
				in.putExtra("degree", degree);
				in.putExtra("imgPath", imgpath);
				startActivityForResult(in, CROP_IMAGE);
			}
			if (resultCode == Activity.RESULT_CANCELED){
				return;
			}
			if(null != intent){
				// The cropped image is recognised by a result code equal to CROP_IMAGE, not by the
				// request code, and its bytes come in the "bitmap" extra.
				if(resultCode == CROP_IMAGE && intent.getByteArrayExtra("bitmap") != null){
					getImageToView(intent.getByteArrayExtra("bitmap"));
				}
			}
			switch (requestCode) {
			// 拍照返回
			case GET_IMAGE_BY_CAMERA:
				if (imageUriFromCamera != null) {
					Cursor cursor = getContentResolver().query(imageUriFromCamera, null, null, null, null);
					cursor.moveToFirst();
					// The query uses a null projection, so which column sits at index 1 depends on
					// the provider's column order.
					String imgPath = cursor.getString(1); // 图片文件路径
					int degree = readPictureDegree(imgPath);
					System.out.println("照片输出路径： = " + imgPath);
					System.out.println("照片方向： = " + degree);
					cursor.close();
					Intent in = new Intent(this, ClipImageActivity.class);
					in.putExtra("degree", degree);
					in.putExtra("imgPath", imgPath);
					startActivityForResult(in, CROP_IMAGE);
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}
	//查询投诉详情
	class chaxuntousu extends AsyncTask<String, Void, String>{
		/**
		 * Created when the task object is built, which happens on the main thread in onCreate.
		 */
		private CustomProgressDialog cpd = CustomProgressDialog.createDialog(Tousuxiugai_activity.this);
		@Override
		protected void onPreExecute() {
			cpd.setMessage("加载中 ...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/repair/repair/get_detail";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",loginConfig.getApp_token());
			NameValuePair npid = new BasicNameValuePair("id",id);
			Log.i(TAG, "id:" + id);
			list.add(npid);
			list.add(nptoken);
			return (MyHttpClient.executeRequest("https://server.example" + url, list));
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			cpd.dismiss();
			Log.i(TAG, "amm:"+result);
			JSONObject obt;
			try {
				JSONObject jsonObject = new JSONObject(result);
				obt = jsonObject.getJSONObject("result");
				// Filling roomid here lets submit pass the company check without opening the
				// dialog.
				roomid = obt.getString("company_id");
				String roomname = obt.getString("company_name");
				tv_roomname.setText(roomname);
				String content = obt.getString("question");
				et_text.setText(content);
				
				String image= obt.getString("pics_path");
				// pics_path is first read as text to test for an empty value, then read again as
				// an array of objects with path and id.
				if(!image.equals("")&&image!= null){
					JSONArray array = obt.getJSONArray("pics_path");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jstb = array.getJSONObject(i);
						listdrawable.add(jstb.getString("path"));
						String pingid = jstb.getString("id");
						listimage.add(pingid);
						// Leaves page equal to the number of loaded images, e.g. 3 images give 3;
						// with none it stays 1.
						page = i+1;
					}
				} 
				// The grid is shown only when images exist; otherwise the separate add view stays
				// as the way to add images.
				if(listdrawable.size()!=0&&listdrawable!=null){
					view_add.setVisibility(View.GONE);
					image_adapter = new BaoXiuTouSuImage_adapter(Tousuxiugai_activity.this, listdrawable);
					gv_addimage.setAdapter(image_adapter);
					gv_addimage.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Server image ids sent as picid, index-aligned with listdrawable.
	 */
	private static List<String> listimage;
	/**
	 * Removes the same index from both lists so they stay aligned, then refreshes the grid; it
	 * needs image_adapter to be non-null and a position within range, and it leaves page
	 * unchanged.
	 */
	public static void removeImage(int position) {
		listdrawable.remove(position);
		listimage.remove(position);
		image_adapter.notifyDataSetChanged();
	}

}
