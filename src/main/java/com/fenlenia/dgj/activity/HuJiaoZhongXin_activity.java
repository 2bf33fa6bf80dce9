/*
 * Shows a pull-to-refresh list of names and phone numbers loaded from the server, and lets the
 * user call one. On create, and on every refresh, a new wuyephone task is started. That task shows
 * a progress dialog and posts the username and token from the application's LoginConfig. It parses
 * the JSON "result" array into IMMessage items (name → applyName, phone → applyNum) and installs a
 * fresh toushuphone adapter. Tapping a row's image opens a confirm dialog that places the call. If
 * the response is empty, or its result is empty, tv_phone is shown instead.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.view.AutoListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuJiaoZhongXin_activity extends Activity {

	TextView tv_phone;

	/**
	 * List view that reports pull-to-refresh through OnRefreshListener and expects
	 * onRefreshComplete/setResultSize once loading ends.
	 */
	AutoListView alv_hujiaozhongxin;
	private LoginConfig loginConfig;
	private DGJApplication dgjApplication;
	/**
	 * Replaced, not appended, on each successful load, so a refresh never duplicates rows.
	 */
	private List<IMMessage> list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hujiaozhongxin_activity);
		findview();
		
	}

	private void findview() {
		dgjApplication = (DGJApplication) getApplication();
		loginConfig = dgjApplication.getLoginConfig();
		alv_hujiaozhongxin = (AutoListView) findViewById(R.id.alv_hujiaozhongxin_view);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		alv_hujiaozhongxin.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A new task instance per refresh, because an AsyncTask may be executed only once.
				new wuyephone().execute("");
			}
		});
		new wuyephone().execute("");
	}
	public void LayoutOnclick(View v) {
		finish();
		overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
	}

	/**
	 * id is the phone number to dial, inserted after "tel:" to build the call URI.
	 */
	protected void dialog(final String id) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.user_tishi, null);
		TextView tv_title = (TextView) layout
				.findViewById(R.id.tv_usersanchu_haoyou);
		TextView tv_queding = (TextView) layout
				.findViewById(R.id.tv_dleate_queding);
		TextView tv_quxiao = (TextView) layout
				.findViewById(R.id.tv_dleate_quxiao);
		
		tv_title.setText("是否立即拨打该电话？");
		final Dialog dialog = new android.app.AlertDialog.Builder(this)
				.create();
		dialog.show();
		// The custom layout is installed only after the first show(), because showing an
		// AlertDialog builds its own content, which would otherwise replace this layout.
		dialog.getWindow().setContentView(layout);
		// The view with the queding id gets the "No" label and only closes the dialog; the quxiao
		// view below gets "Yes" and places the call.
		tv_queding.setText("否");
		tv_queding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		tv_quxiao.setText("是");
		tv_quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// ACTION_CALL dials at once instead of opening the dialer, which Android allows
				// only with the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+id));
				startActivity(intent);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	class wuyephone extends
			AsyncTask<String, Void, String> {
		
		/**
		 * Created along with each task, so every load has its own progress dialog tied to this
		 * activity.
		 */
		private CustomProgressDialog cpd = CustomProgressDialog
				.createDialog(HuJiaoZhongXin_activity.this);

		public wuyephone() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			cpd.setMessage("加载中 ...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
		}
		@Override
		protected String doInBackground(String... params) {
			
			// Relative path; it is appended to the server base before the request.
			String url = "/index.php/repair/repair/get_company";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			list.add(npusername);
			list.add(nptoken);
			
			// The String params passed to execute() are ignored; only the login credentials are
			// sent.
			return MyHttpClient.executeRequest("https://server.example" + url, list);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed before parsing, so the dialog closes even when the JSON is malformed and
			// the catch below runs.
			cpd.dismiss();
			Log.i("amp", result);
			if (!result.equals("") && result!=null) {
				JSONObject jsob;
				try {
					jsob = new JSONObject(result);
					// Read first as a string to test for emptiness; when non-empty, the same key
					// is read again as an array.
					String shuju=jsob.getString("result");
					if (!shuju.equals("") && shuju!=null) {
						JSONArray array=jsob.getJSONArray("result");
						int count=array.length();
						list=new ArrayList<IMMessage>();
						for (int i1 = 0; i1 <count; i1++) {
							IMMessage imsge=new IMMessage();
							JSONObject obt =array.getJSONObject(i1);
							// Each field is optional; an item missing "name" or "phone" is still
							// added with that value left unset.
							if (obt.has("name")) {
								String name=obt.getString("name");
								imsge.setapplyName(name);
							}
							if (obt.has("phone")) {
								String phone=obt.getString("phone");
								imsge.setapplyNum(phone);
							}
							list.add(imsge);
						}
						toushuphone adapter=new toushuphone(list);
						alv_hujiaozhongxin.setAdapter(adapter);
						alv_hujiaozhongxin.onRefreshComplete();
						// Passes the row count so the list can update its loaded-results state.
						alv_hujiaozhongxin.setResultSize(list.size());
					}else{
						tv_phone.setVisibility(View.VISIBLE);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else{
				tv_phone.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	class toushuphone extends BaseAdapter {

		List<IMMessage> listim;

		public toushuphone(List<IMMessage> listim) {
			this.listim = listim;
		}

		@Override
		public int getCount() {
			return listim == null ? 0 : listim.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are not used for lookups here; rows read listim directly by
			// position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Standard holder reuse: a new row is inflated and its views cached only when no
			// recycled view is offered.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(HuJiaoZhongXin_activity.this)
						.inflate(R.layout.phone_item, null);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_wuyetitle);
				holder.tv_phone = (TextView) convertView
						.findViewById(R.id.tv_wuyephone);
				holder.iv_image = (ImageView) convertView
						.findViewById(R.id.image_play);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_title.setText(listim.get(position).getapplyName());
			holder.tv_phone.setText(listim.get(position).getapplyNum());
			// Reattached on every bind, so a recycled row dials the number at its current
			// position, not the one it was first created for.
			holder.iv_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog(listim.get(position).getapplyNum());
				}
			});
			return convertView;
		}

		private class ViewHolder {

			TextView tv_title;
			TextView tv_phone;
			ImageView iv_image;

		}

	}
}
