/*
 * Lets the user pick a province and then a city from lists supplied by GetAddressUtil, and returns
 * the choice to the caller with result code 6. One list and one adapter serve both levels:
 * addressList starts as the provinces and is replaced by the chosen province's cities.
 * isCityChoose records which level is on screen.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlenia.dgj.R;
import com.fenlenia.dgj.util.GetAddressUtil;

import java.util.List;

/**
 * 获取全国地址信息
 * 
 */
public class GetAddressInfoActivity extends ActivitySupport{
	private Button btn_back;
	List<String> addressList = null;
	/**
	 * false while provinces are listed; set to true once a province with several cities has been
	 * picked.
	 */
	boolean isCityChoose = false;
	String province = null;
	String city = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_address_info);
		final GetAddressUtil location = new GetAddressUtil(GetAddressInfoActivity.this);
		addressList = location.getProvinceList();
		
		btn_back = (Button)findViewById(R.id.btn_address_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();	
			}
		});
		
		ListView listView = (ListView)findViewById(R.id.lv_address);
		final ProvinceAdapter adapter = new ProvinceAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				if(!isCityChoose){
					province = addressList.get(position);
					// addressList is replaced before the adapter is notified, because the adapter
					// reads this field directly.
					addressList = location.getCityList(addressList.get(position));
					// A one-entry city list returns immediately. If that entry equals the province
					// name, only the province and its code are sent; otherwise the city and the
					// city's code are sent.
					if (addressList.size() == 1) {
						Intent intent = new Intent();
						intent.putExtra("province", province);
						if (addressList.get(0).equals(province)) {
							intent.putExtra("code", location.getCode(province));
						}
						else {
							intent.putExtra("city",addressList.get(0));
							intent.putExtra("code", location.getCode(addressList.get(0)));	
						}
						
						
						setResult(6, intent);
						finish();
					}
					else {
						adapter.notifyDataSetChanged();
						isCityChoose = true;
					}
				}
				else {
					// A pick at the city level returns province and city but no code.
					city = addressList.get(position);
					Intent intent = new Intent();
					intent.putExtra("province", province);
					intent.putExtra("city", city);
					setResult(6, intent);
					finish();
				}
			}
		});
	}
	
	class ProvinceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return addressList.size();
		}

		@Override
		public Object getItem(int position) {
			return addressList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				// The tag holds the row view itself, so the else branch gets back the same view.
				// findViewById still runs on every call.
				view = getLayoutInflater().inflate(R.layout.item_addressinfo, null);
				convertView = view;
				convertView.setTag(view);
			}
			else {
				view = (View)convertView.getTag();
			}
			TextView text = (TextView)view.findViewById(R.id.item_address_city);
			text.setText(addressList.get(position));
			return convertView;
		}
		
	}
}
