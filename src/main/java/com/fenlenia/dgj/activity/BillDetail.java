/*
 * Shows one month's bill for a room, using the period, house, totals and pay state passed in the
 * starting Intent, then fetches the per-fee breakdown over HTTP. onCreate wires the views and
 * calls init, which fills the header, sets the click handlers and starts detailInforTask. The
 * task's onPostExecute turns the JSON array into maps and hands them to BillAdapter. The adapter
 * and the pay button share the running sumprice: ticking or unticking a fee row changes it, and
 * the header shows it.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlenia.dgj.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @功能：账单详情
 *
 */
public class BillDetail extends ActivitySupport {


	private LinearLayout btn_back;
	private TextView tv_paybtn, tv_house, tv_total, tv_date, tv_detailTitle;
	private ListView lv_bill;

	private LoginConfig loginConfig;

	private DGJApplication dgjApplication;
	private ImageView img_state;
	private RelativeLayout detail_layout;
	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_detail);
		dgjApplication = getDGJApplication();
		// Registers the screen with the application's activity list before any views are used.
		dgjApplication.addActivity(BillDetail.this);
		loginConfig = dgjApplication.getLoginConfig();
		// findView must run before init, because init writes to and sets listeners on these
		// fields.
		findView();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void findView() {
		btn_back = (LinearLayout) findViewById(R.id.btn_bill__back);
		tv_house = (TextView)findViewById(R.id.current_house);
		tv_total = (TextView)findViewById(R.id.detail_title);
		tv_date = (TextView)findViewById(R.id.bill_date);
		tv_detailTitle = (TextView)findViewById(R.id.tv_bill_detail);
		tv_paybtn = (TextView)findViewById(R.id.btn_pay);
		lv_bill = (ListView)findViewById(R.id.lv_bill_detail);
		img_state = (ImageView)findViewById(R.id.im_bill_satate);
		detail_layout = (RelativeLayout)findViewById(R.id.tv_bill_detail_layout);

	}
	
	/**
	 * Expects the Intent extras payState, year, month, room_name, sumprice, time and notpay, plus
	 * houseid for the request; the ones read with toString() or parseDouble must be present and
	 * numeric, or this throws.
	 */
	protected void init() {
		billDetailLists = new ArrayList<HashMap<String, Object>>();

		// A payState of "0" shows the selectable detail area and hides the state image; any other
		// value does the reverse.
		if(getIntent().getStringExtra("payState").toString().equals("0")){

			img_state.setVisibility(View.GONE);
			detail_layout.setVisibility(View.VISIBLE);
		}else{
			img_state.setVisibility(View.VISIBLE);
			detail_layout.setVisibility(View.GONE);
		}
		
		tv_house.setText(getIntent().getStringExtra("year")+"年"+getIntent().getStringExtra("month")+"月"+getIntent().getStringExtra("room_name"));
		tv_total.setText(" " + String.format("%.2f", Double.parseDouble(getIntent().getStringExtra("sumprice").toString())));
		tv_date.setText(getIntent().getStringExtra("time").toString());

		tv_detailTitle.setText(" "+String.format("%.2f", Double.parseDouble(getIntent().getStringExtra("notpay").toString())));
		// The running total starts from the unpaid amount notpay, not from the fee rows, so rows
		// only add to or subtract from it. For example, notpay "120.50" gives 120.50 before any
		// tap.
		sumprice = Double.parseDouble(getIntent().getStringExtra("notpay").toString());
		
		
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// Returns result code 1000 with an empty Intent so the caller can tell the screen
				// was left by the back button.
				setResult(1000, intent);
				BillDetail.this.finish();
				overridePendingTransition(R.anim.from_left_to_right_in,
						R.anim.from_left_to_right_out);
			}
		});
		
		tv_paybtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both branches only show a toast; a total below 1 means nothing is left to pay.
				if(sumprice<1){
					showToast("没有要支付的费用！");
				}else{
					showToast("您的小区暂时未开通此功能!");
				}
				
			}
		});
		
		// The breakdown is only requested when validateInternet passes; otherwise the list stays
		// empty.
		if (validateInternet()) {
			detailInforTask qTask = new detailInforTask();
			qTask.execute();
		}
		
	}

	private List<HashMap<String, Object>> billDetailLists;
	private BillAdapter adapter;

	class BillAdapter extends BaseAdapter {

		private List<HashMap<String, Object>> lists;
		private LayoutInflater mInflater;
		/**
		 * Selection state per list position; only rows with paymentstate "0" can hold true, and
		 * each tap on such a row flips its entry.
		 */
		private Map<Integer, Boolean> selected;

		public BillAdapter(List<HashMap<String, Object>> list) {
			lists = list;
			selected = new HashMap<Integer, Boolean>();
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// A new row view is inflated on every call and convertView is never reused, so each
			// row's listener and holder belong only to that view.
			mInflater = LayoutInflater.from(BillDetail.this);
			final ViewHolder holder = new ViewHolder();
			View v = mInflater.inflate(R.layout.bill_detail_item, null);
			holder.layout_item = (RelativeLayout) v
					.findViewById(R.id.relativeLayout1);
			holder.billName = (TextView) v.findViewById(R.id.bill_name);
			holder.price = (TextView) v.findViewById(R.id.bill_price);
			v.setTag(holder);


			/**paymentstate 为 0：可选费用项，默认选中**/
			if (lists.get(position).get("paymentstate").toString().equals("0")) {
				holder.price.setText("-"+String.format("%.2f", Double.parseDouble(lists.get(position).get("totalprice").toString())));
				holder.billName.setText("       "+lists.get(position).get("type_name").toString());
				holder.billName.setTextColor(getResources().getColor(R.color.black));
				// A payable row starts selected the first time it is shown; later calls keep
				// whatever the user chose.
				if (!selected.containsKey(position)) {
					selected.put(position, true);
				}
				// Picks the tick or empty-box icon from the stored selection, so scrolling a row
				// back into view restores its state.
				holder.billName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(selected.get(position) ? R.drawable.icon_selected : R.drawable.icon_noselected),null,null,null);
				holder.price.setTextColor(getResources().getColor(R.color.price_title));
			}
			
			/**paymentstate 为 1：不可选费用项 **/
			if (lists.get(position).get("paymentstate").toString().equals("1")) {
				
				// Fees already paid show a grey icon while the bill is still open, and no icon
				// once the whole bill is paid.
				if(getIntent().getStringExtra("payState").toString().equals("0")){
					holder.billName.setText("       "+lists.get(position).get("type_name").toString());
					holder.billName.setTextColor(getResources().getColor(R.color.price_title));
					holder.billName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_grey),null,null,null);

				}else{
					
					holder.billName.setText(" "+lists.get(position).get("type_name").toString());
					holder.billName.setTextColor(getResources().getColor(R.color.black));
					holder.billName.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
				}
				holder.price.setText(String.format("%.2f", Double.parseDouble(lists.get(position).get("totalprice").toString())));

				holder.price.setTextColor(getResources().getColor(R.color.price_title));
				// Disabling the row and storing false keep paid fees out of the running total.
				holder.layout_item.setEnabled(false);
				selected.put(position, false);
			}


			holder.layout_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Deselecting subtracts the fee's totalprice and selecting adds it back. For
					// example, with 120.50 and a 20.50 row, one tap shows 100.00 and a second tap
					// shows 120.50 again.
					if (selected.get(position)) {
						holder.billName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_noselected),null,null,null);
						sumprice = sumprice
								- Double.parseDouble(lists.get(position).get("totalprice").toString());
						selected.put(position, false);
					} else {

						holder.billName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_selected),null,null,null);
						selected.put(position, true);
						sumprice = sumprice
								+ Double.parseDouble(lists.get(position).get("totalprice").toString());
					}
					tv_detailTitle.setText(" "+ String.format("%.2f", Math.max(sumprice, 0))); // 浮点误差使全不选时略小于0，不显示 -0.00
				}
			});
			return v;
		}

		private class ViewHolder {
			RelativeLayout layout_item;
			TextView billName;
			TextView price;
		}
	}

	/**
	 * Shared by init, the pay button and every row listener; it is a double, so repeated adding
	 * and subtracting can drift slightly.
	 */
	private double sumprice = 0.00;

	class detailInforTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			// Sends the login token and username with the bill's year, month and houseid taken
			// from the Intent.
			List<NameValuePair> parmas = new ArrayList<NameValuePair>();

			NameValuePair token = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair pusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			NameValuePair year = new BasicNameValuePair("year",getIntent().getStringExtra("year"));
			NameValuePair month = new BasicNameValuePair("month",getIntent().getStringExtra("month"));
			NameValuePair houseid = new BasicNameValuePair("houseid",getIntent().getStringExtra("houseid"));

			parmas.add(token);
			parmas.add(pusername);
			parmas.add(year);
			parmas.add(month);
			parmas.add(houseid);
			
			String requestUrl = "/index.php/bill/bill/bill_detail";

			// Returns the raw response body, which is parsed on the UI thread in onPostExecute.
			String result = MyHttpClient.executeRequest("https://server.example" + requestUrl, parmas);
			SystemOut("result= "+result);

			return result;

		}
		
		@Override
		protected void onPostExecute(String result) {
			
			try {
			
				JSONObject jsonObj = new JSONObject(result);
				int status = jsonObj.getInt("status");

				// Only status 0 carries data; any other status is passed whole to showErrorToast.
				if (status == 0) {
					
					JSONObject response = jsonObj.getJSONObject("result");
					// Each element of result.type needs type_name, totalprice, paymentstate and
					// id; a missing field throws and stops parsing at that element.
					JSONArray jsonArr = response.getJSONArray("type");

					for (int i = 0; i < jsonArr.length(); i++) {

					
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("type_name", jsonArr.getJSONObject(i).getString("type_name"));
							map.put("totalprice", jsonArr.getJSONObject(i).getString("totalprice"));
							map.put("paymentstate", jsonArr.getJSONObject(i).getString("paymentstate"));
							map.put("id", jsonArr.getJSONObject(i).getString("id"));
							// Rows are appended to the list created in init, so each task run adds
							// to it.
							billDetailLists.add(map);
						
					}
					
					// A fresh adapter means a fresh selection map, so every payable row starts
					// selected again.
					adapter = new BillAdapter(billDetailLists);
					lv_bill.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					
				} else {
					
					showErrorToast(jsonObj);
					
				}

				
				
			}catch (JSONException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();

			}
			
			
			super.onPostExecute(result);

		}
		
	}

}
