/*
 * Shows the signed-in user's friends, loaded from the server, as a tap-to-pick list with a sidebar
 * index, and returns the chosen contact's username to the caller. onCreate binds an adapter to the
 * shared contactList and calls getContactList. That method clears the list and starts the
 * userlianxiren task. The task's background step posts the token and username, and its
 * onPostExecute parses the reply into User_huanxin entries, sorts them by header letter and
 * refreshes the adapter. Tapping a row sets RESULT_OK with a "username" extra and finishes the
 * screen.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.util.HanziToPinyin;
import com.fenlenia.dgj.adapter.ContactAdapter;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.DBhelper;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.Sidebar;
import com.fenlenia.dgj.ui.User_huanxin;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickContactNoCheckboxActivity extends BaseActivity {
	
	private final String TAG = "PickContactNoCheckboxActivity";
	private ListView listView;
	private Sidebar sidebar;
	/**
	 * The same list instance is handed to the adapter and is only changed on the main thread, in
	 * getContactList and onPostExecute. The adapter shows those changes once notifyDataSetChanged
	 * is called.
	 */
	private List<User_huanxin> contactList;
	protected ContactAdapter contactAdapter;

	private int page = 1;
	private TextView footTv;

	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_pick_contact_no_checkbox);
		
		listView = (ListView) findViewById(R.id.list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		dgjApplication=(DGJApplication) getApplication();
		loginConfig=dgjApplication.getLoginConfig();
		sidebar.setListView(listView,0);
		
		contactList = new ArrayList<User_huanxin>();
		// The adapter wraps contactList itself rather than a copy, so entries added later show up
		// without building a new adapter.
		contactAdapter = new ContactAdapter(this, R.layout.row_contact, contactList);
		listView.setAdapter(contactAdapter);
		getContactList();
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(position);
			}
		});
	}
	
	
	protected void onListItemClick(int position) {
		// The extra carries the entry's username field, which onPostExecute sets to the server
		// nickname whenever one is present.
		setResult(RESULT_OK, new Intent().putExtra("username", contactAdapter.getItem(position).getUsername()));
	    finish();
	}
	
	
	@Override
	public void back(View view) {
		finish();
	}
	/**
	 * 清空并重新加载联系人列表，排序在加载完成后进行
	 */
	private void getContactList() {
		// Clearing first means a repeated load replaces the entries instead of appending
		// duplicates.
		contactList.clear();
		// 获取好友列表
		new userlianxiren().execute("");
	}
	/**
	 * Builds a new user with the given name and works out its section header. The special name
	 * item_new_friends gets an empty header, and a name whose first character is a digit, such as
	 * "9lives", gets "#". Any other name gets the upper-cased first letter of HanziToPinyin's
	 * target for its first character, and "#" if that letter is outside a–z. An empty name makes
	 * charAt(0) throw.
	 */
	User_huanxin setUserHead(String username) {
		User_huanxin user = new User_huanxin();
		user.setUsername(username);
		String headerName = null;
		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}
		if(username.equals("item_new_friends")){
			user.setHeader("");
		}else if(Character.isDigit(headerName.charAt(0))){
			user.setHeader("#");
		}else{
			user.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target.substring(0, 1)
					.toUpperCase());
			// The header is lower-cased before the range check, so both 'A' and 'a' count as
			// letters.
			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		}
		return user;
	}
	class userlianxiren extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String user_list = "/index.php/friends/friends/friends_list";//接口
			List<NameValuePair> list = new ArrayList<NameValuePair>();//参数
			NameValuePair vptoken = new BasicNameValuePair("token", loginConfig.getApp_token());
			NameValuePair vpusername = new BasicNameValuePair("username", loginConfig.getUsername()); // 用户名
			NameValuePair page2 = new BasicNameValuePair("page", ""+page); // 页码
			NameValuePair limit = new BasicNameValuePair("limit", "2"); // 每页条数
			// Only username and token are added to the request parameters.
			list.add(vpusername);
			list.add(vptoken);
			String url = "https://api.example" + user_list;
			String json = MyHttpClient.executeRequest(url, list);
			return json;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null or empty response leaves the list cleared and the adapter is not notified.
			if (result!=null&&!result.equals("")){
                try {
                    JSONObject jsob = new JSONObject(result);
                    String resultText = jsob.getString("result");
                    if (!resultText.equals("")&&resultText!=null) {
                        // "result" must be a JSON array. Anything else makes getJSONArray throw,
                        // and the catch below skips sorting and refreshing.
                        JSONArray array = jsob.getJSONArray("result");
                        int count = array.length();
                        User_huanxin huanxin;
                        for (int i = 0; i < count; i++) {
                            JSONObject obt = array.getJSONObject(i);
                            huanxin = new User_huanxin();
                            // Every entry must contain "remark". The nickname reads in the
                            // branches below also throw if that key is missing. Such a throw
                            // leaves the loop, and entries already added stay in the list without
                            // a sort or refresh.
                            String remark = obt.getString("remark");
                            // Display naming falls through three cases: a non-empty remark, else a
                            // non-empty nickname, else the username. In the remark case the header
                            // comes from the remark, while the username field is then replaced by
                            // the nickname.
                            if (remark != null && !remark.equals("")) {
                                huanxin = setUserHead(remark);
                                huanxin.setUsername(obt.getString("nickname"));
								huanxin.setLick(obt.getString("remark"));
                                DBhelper.setInfo(obt.getString("nickname"), obt.getString("remark"));
                            } else {
                                if(obt.has("nickname")&&!obt.getString("nickname").equals(""))
                                {
                                    if (obt.has("nickname"))
                                        huanxin.setUsername(obt.getString("nickname"));
                                    if (obt.has("nickname"))
                                        huanxin=setUserHead(obt.getString("nickname"));
                                    if(obt.has("nickname"))
                                        huanxin.setLick(obt.getString("nickname"));
                                    if(obt.has("nickname"))
                                        DBhelper.setInfo(obt.getString("nickname"), obt.getString("nickname"));
                                }else {
                                    // With no usable remark or nickname, setUserHead sets both the
                                    // username and the header from "username".
                                    if (obt.has("username"))
                                        huanxin = setUserHead(obt.getString("username"));
                                    if (obt.has("username"))
                                        huanxin.setLick(obt.getString("username"));
                                }
                            }
                            if (obt.has("nickname"))
                                huanxin.setNick(obt.getString("nickname"));
                            if (obt.has("avatar"))
                                huanxin.setAvatar(obt.getString("avatar"));
                            if (obt.has("id"))
                                huanxin.setId(obt.getString("id"));
                            if (obt.has("sign"))
                                huanxin.setSign(obt.getString("sign"));
                            if (obt.has("sex"))
                                huanxin.setSex(obt.getInt("sex"));
                            // The remark is stored as received, including when it is empty.
                            huanxin.setRemark(remark);
                            contactList.add(huanxin);
                        }
                        // Sorting by header string groups entries by section letter. "#" (code 35)
                        // sorts before "A" (code 65), so digit and symbol names come first.
                        Collections.sort(contactList, new Comparator<User_huanxin>() {

                            @Override
                            public int compare(final User_huanxin lhs, User_huanxin rhs) {
                                if (lhs.getHeader() == null || rhs.getHeader() == null) {
                                    return 1;
                                }
                                return lhs.getHeader().compareTo(rhs.getHeader());
                            }
                        });

                        // Notify only after sorting, so the list is drawn once in its final order.
                        contactAdapter.notifyDataSetChanged();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
			
		}
		
	}
}
