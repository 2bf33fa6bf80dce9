/*
 * Loads a list of residential cells from a server in the background and shows it sorted by the
 * pinyin of each name, with an alphabetic side bar and a search box. GetCellTask fetches the JSON,
 * filledData turns each entry into a SortModel with a first letter, and onPostExecute sorts that
 * list and attaches it to a new SortAdapter. SourceDateList and adapter2 stay null until that task
 * succeeds, so the side bar and filter do nothing before then. A tap either returns the pick to
 * the caller or switches the user's current cell in LoginConfig, depending on the "flag" extra.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.contacts.CharacterParser;
import com.fenlenia.dgj.contacts.ClearEditText;
import com.fenlenia.dgj.contacts.PinyinComparator;
import com.fenlenia.dgj.contacts.SideBar;
import com.fenlenia.dgj.contacts.SortAdapter;
import com.fenlenia.dgj.contacts.SortModel;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Describe 获取并选择用户正在住的小区
 */
public class CellList extends ActivitySupport {

	private CustomProgressDialog cpd;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	/**
	 * Raw entries parsed from the response; filledData reads only their "name" and "id" keys.
	 */
	private List<HashMap<String, Object>> cellLists = new ArrayList<HashMap<String, Object>>();
	private LinearLayout im_back;
	private String parameter = "";

	private ClearEditText mClearEditText;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * Full sorted list from the last successful load; filterData falls back to it when the search
	 * text is empty.
	 */
	private List<SortModel> SourceDateList;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private SideBar sideBar;
	private TextView dialog;
	/**
	 * Created only in onPostExecute, so every listener checks it for null first.
	 */
	private SortAdapter adapter2;
	private ListView sortListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview_sort_main);
		dgjApplication = getDGJApplication();
		loginConfig = dgjApplication.getLoginConfig();
		dgjApplication.addActivity(this);
		initView();
		// With no network no task runs, so the list stays empty and no adapter is ever set.
		if (validateInternet()) {
			GetCellTask getCellTask = new GetCellTask();
			getCellTask.execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void initView() {
		im_back = (LinearLayout) findViewById(R.id.im_cell_back);

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		im_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.from_left_to_right_in,
						R.anim.from_left_to_right_out);
			}
		});
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				if (adapter2 != null) {
					try {
						// Only the first character of the touched letter is used; -1 means no
						// entry has that letter, so the list does not scroll.
						int position = adapter2.getPositionForSection(s
								.charAt(0));
						if (sortListView != null && position != -1) {
							sortListView.setSelection(position);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});

		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the adapter's current list, which may be a filtered subset
				// rather than SourceDateList.
				String name = ((SortModel) adapter2.getItem(position))
						.getName();
				String pickId = ((SortModel) adapter2.getItem(position))
						.getId();
				// Started without "flag" (ChooseCell): hand the pick back with result code 1.
				if (getIntent().getStringExtra("flag") == null) {
					setResult(1, new Intent().putExtra("pickId", pickId).putExtra("cellName", name));
					CellList.this.finish();
				} else if (loginConfig.getCurrentCellId().equals(pickId)) {

					showToast("您没有做任何切换");
				} else {
					// The new cell is saved through the application before finishing, so later
					// screens read the switched cell.
					loginConfig.setCurrentCellId(pickId);
					loginConfig.setCellname(name);
					dgjApplication.saveLoginConfig(loginConfig);
					// Both "HomeFragment" and "ChatActivity" get result 300; any other flag value
					// finishes without a result set, which Android reports as RESULT_CANCELED.
					if (getIntent().getStringExtra("flag").equals(
							"HomeFragment")) {
						Intent intent = new Intent(CellList.this,
								MyMainActivity.class);
						setResult(300, intent);
					}
					if (getIntent().getStringExtra("flag").equals(
							"ChatActivity")) {
						Intent intent = new Intent();
						setResult(300, intent);

					}
					showToast("小区切换成功,大管家为您服务");
					CellList.this.finish();
					CellList.this.overridePendingTransition(
							R.anim.from_left_to_right_in,
							R.anim.from_left_to_right_out);

				}

			}
		});

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {

			// Each text change filters again from the full SourceDateList, not from the previous
			// filtered result.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * 为ListView填充数据
	 * 
	 * @param friendLists
	 * @return
	 */
	private List<SortModel> filledData(
			List<HashMap<String, Object>> friendLists) {
		List<SortModel> mSortList = new ArrayList<SortModel>();

		for (int i = 0; i < friendLists.size(); i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName("" + friendLists.get(i).get("name"));// 设置名称
			sortModel.setId("" + friendLists.get(i).get("id"));

			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(""
					+ friendLists.get(i).get("name"));
			// Only the first letter of the trimmed pinyin counts, so if getSelling returned
			// "beiyuan" the entry files under "B", while a name whose pinyin starts with a digit
			// or symbol files under "#".
			String sortString = pinyin.trim().substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// A fresh list per call keeps filtering from removing items from the source, but an empty
		// filter reuses SourceDateList itself, so the sort below reorders the source in place.
		List<SortModel> filterDateList = new ArrayList<SortModel>();

		if (filterStr != null && filterStr.length() > 0) {
			filterDateList.clear();
			if (SourceDateList != null) {
				try {
					for (SortModel sortModel : SourceDateList) {
						String name = sortModel.getName();
						// An entry matches if its name contains the text anywhere or its pinyin
						// starts with it, so typing "bei" matches a name whose pinyin is
						// "beiyuan"; the test is case-sensitive.
						if (name.indexOf(filterStr.toString()) != -1
								|| characterParser.getSelling(name)
										.startsWith(filterStr.toString())) {
							filterDateList.add(sortModel);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else {
			filterDateList = SourceDateList;
		}

		// 根据a-z进行排序
		if (filterDateList != null && pinyinComparator != null) {
			Collections.sort(filterDateList, pinyinComparator);
			if (adapter2 != null) {
				adapter2.updateListView(filterDateList);
			}
		}
	}

	/**
	 * 
	 * @Describe 获取小区列表
	 */
	class GetCellTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// A new dialog is made for each run and dismissed in onPostExecute whatever the
			// result.
			cpd = null;
			cpd = CustomProgressDialog.createDialog(CellList.this);
			cpd.setCanceledOnTouchOutside(false);
			cpd.setMessage("小区加载中...");
			cpd.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Started without "flag" (ChooseCell, asking for a room): every cell, not only the user's own.
			if (getIntent().getStringExtra("flag") == null)
				return MyHttpClient.executeRequest2("https://server.example/regControllerApp.do?getAllCell");
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair token = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair pusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			ps.add(token);
			ps.add(pusername);
			String url = "/index.php/house/house/get_cell";
			String result = MyHttpClient.executeRequest("https://backend.example" + url,
					ps);
			SystemOut("小区信息" + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			// MyHttpClient signals failures with these fixed strings, so they are checked before
			// any JSON parsing; "loginout" logs the user out through kickUser.
			if ("error".equals(result)) {
				toastError();
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources()
						.getString(R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				kickUser();
			} else {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					// Only status 0 (getAllCell: success) replaces the list. Any other status shows
					// the server's error and keeps the current list.
					if (jsonObj.optBoolean("success") || jsonObj.getInt("status") == 0) {
						// The array text is read from "obj", or from "result" when "obj" is
						// absent, so both endpoints' formats load.
						String jsonStr = jsonObj.optString("obj", jsonObj.optString("result"));
						cellLists = JsonUtil.getArraylistTwo(jsonStr);
						// The source is rebuilt and sorted, then a new adapter replaces the old
						// one; any text already typed in the search box is not reapplied.
						SourceDateList = filledData(cellLists);
						// 根据a-z进行排序源数据
						Collections.sort(SourceDateList, pinyinComparator);
						adapter2 = new SortAdapter(CellList.this,
								SourceDateList);
						sortListView.setAdapter(adapter2);
					} else {
						showErrorToast(jsonObj);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

}
