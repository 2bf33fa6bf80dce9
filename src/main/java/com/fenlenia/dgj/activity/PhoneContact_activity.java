/*
 * Reads the device's phone contacts on a background thread and keeps only entries whose cleaned
 * number is an 11-digit mobile number other than the logged-in user's. The kept contacts are shown
 * in a list in pages of 100. For each page, the phone numbers are joined with commas into `number`
 * and posted to the server by huoquusermessge. The reply fills in avatar, nickname, friend flag
 * and id on the matching rows, and then the rows are sorted by header letter. LoadHandler switches
 * between the empty-message view and the list and dismisses the progress dialog; the filter box
 * and side bar work on currlist, the rows loaded so far.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.util.HanziToPinyin;
import com.fenlenia.dgj.adapter.PhoneContacts_adapter;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.DBhelper;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.User_huanxin;
import com.fenlenia.dgj.contacts.CharacterParser;
import com.fenlenia.dgj.contacts.ClearEditText;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.contacts.SideBar;
import com.fenlenia.dgj.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneContact_activity extends Activity {

	// 通过query查询的字段
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID };
	// 通过query查询的字段所在cursor中的索引 第一个从零开始：0,1....
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_NUMBER_INDEX = 1;
	@SuppressWarnings("unused")
	private static final int PHONES_PHOTO_ID_INDEX = 2;
	@SuppressWarnings("unused")
	private static final int PHONES_CONTACT_ID_INDEX = 3;
	private CustomProgressDialog cpd;
	private TextView view_phone;// 数据库中没有记录的时候
	/**
	 * list holds every accepted contact in cursor order, while currlist holds only the pages
	 * loaded so far and is the adapter's backing list.
	 */
	private List<User_huanxin> list;
	private List<User_huanxin> currlist;
	private LoginConfig loginConfig;
	PhoneContacts_adapter adapter;
	private SideBar sideBar;
	private TextView dialog;
	private DGJApplication dgjApplication;
	private final String TAG = "PhoneContact_activity";
	private boolean userphone = false;// 控制vie显示问题
	/**
	 * Position of the next accepted contact. It is stored under the key number + "phone" so a
	 * server reply can later be mapped back to a row with DBhelper.getint.
	 */
	private int nambers = 0;// 记录键值
	private CharacterParser characterParser;
	private ClearEditText mClearEditText;
	private ListView alv_phone;
	private View view_userphone;// 有用户存在时显示
	/**
	 * The page window is [startNum, endNum): start is included, end is excluded, and each page is
	 * 100 rows.
	 */
	private int startNum = 0;
	private int endNum = 100;
	/**
	 * Comma-joined phone numbers of the current page, sent as the contacts parameter.
	 */
	private String number;
	private View loadView;// footview
	private TextView footTv;
	/**
	 * Message codes: 11 means reading contacts failed, 12 means the page has numbers to look up,
	 * and 13 means the page is empty.
	 */
	Handler LoadHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 11:
				try {
					cpd.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				view_phone.setVisibility(View.VISIBLE);
				view_userphone.setVisibility(View.GONE);
				break;
			case 12:
				// 通过用户手机联系人得到user_id
				view_phone.setVisibility(View.GONE);
				view_userphone.setVisibility(View.VISIBLE);
				new huoquusermessge().execute("");
				// Footer text depends on how far endNum runs past the list. With 250 contacts and
				// endNum 300 the gap is 50, which lies in [0,100), so it reads "no more data";
				// with endNum 100 the gap is -150, so it reads "more".
				if((endNum-list.size()<100)&&(endNum-list.size()>=0))
				  footTv.setText("没有数据了");
				else
				  footTv.setText("更多");
				break;
			case 13:
				// userphone is set once the cursor returns any row, so an empty page then reads as
				// "no matching records" rather than as an empty address book.
				if (userphone) {
					view_phone.setVisibility(View.VISIBLE);
					view_phone.setText("无符合条件的记录。");
					view_userphone.setVisibility(View.GONE);
				} else {
					view_phone.setVisibility(View.VISIBLE);
					view_userphone.setVisibility(View.GONE);
				}
				try {
					cpd.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			default:
				break;

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shoujilianxiren_activity);
		findview();

	}

	/**
	 * matches() requires the whole string to fit, so the number must be exactly 11 digits with an
	 * allowed prefix. For example, "13812345678" is 138 followed by 8 digits and matches.
	 */
	public static boolean isMobileNO(String mobiles) {

		// 匹配11位手机号码
		Pattern p = Pattern
				.compile("^((13[0-9])|(147)|(15[^4,\\D])|(170)|(178)|(18[0-9]))\\d{8}$");

		Matcher m = p.matcher(mobiles);

		return m.matches();

	}

	/**
	 * Fills list from the contacts provider off the UI thread, then hands the first page to
	 * setNumber on the UI thread. Any exception ends up as message 11.
	 */
	private class PhoneNamber extends Thread {

		public void run() {
			super.run();
			ContentResolver resolver = getContentResolver();
			// 获取手机联系人数据
			try {
				Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
						PHONES_PROJECTION, null, null, null);
				if (phoneCursor != null) {
					while (phoneCursor.moveToNext()) {
						userphone = true;
						User_huanxin tt = new User_huanxin();
						String phoneNumber = phoneCursor
								.getString(PHONES_NUMBER_INDEX);// 得到手机号码
						String username = phoneCursor
								.getString(PHONES_DISPLAY_NAME_INDEX);// 得到联系人名称
						// Strips the country prefix, then punctuation and spaces. For example,
						// "+86 138-1234-5678" becomes "13812345678".
						phoneNumber = phoneNumber.replace("+86", "");
						phoneNumber = phoneNumber
								.replaceAll(
										"[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]",
										"");
						phoneNumber = phoneNumber.replaceAll("[A~Z]", "");
						phoneNumber = phoneNumber.replaceAll("[a~z] ", "");

						// Only 11-character numbers are kept, and the user's own login name is
						// excluded.
						if (!TextUtils.isEmpty(phoneNumber)
								&& (phoneNumber.length() == 11)
								&& !(phoneNumber.equals(loginConfig
										.getUsername()))) {
							if (isMobileNO(phoneNumber)) {
								tt.setUsername(username);
								// tt is replaced by the result of setUserHead, which already
								// carries the username and adds the index header derived from the
								// name.
								tt = setUserHead(username);
								DBhelper.setInfo(phoneNumber + "phone", nambers);
								tt.setNick(phoneNumber);
								list.add(tt);
								nambers++;
							}
						}
					}
					phoneCursor.close();
					// The first page size is min(endNum, list.size()); with 37 contacts it is 37.
					final int size;
					if(endNum>list.size()){
						size=list.size();
					} else {
						size=endNum;
					}
					// setNumber fills the adapter's list, which only the UI thread may change
					runOnUiThread(new Runnable() {
						public void run() {
							setNumber(startNum, size);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 11;
				LoadHandler.sendMessage(msg);

			}
		}
	}

	/**
	 * Appends list entries [startnum, endnum) to currlist and joins their nicks, which are phone
	 * numbers at this stage. For example, three numbers give "a,b,c". An empty range leaves number
	 * as "" and sends 13 instead of 12.
	 */
	private void setNumber(int startnum, int endnum) {
		number = "";
		for (int i = startnum; i < endnum; i++) {
			currlist.add(list.get(i));
			if (i == startnum) {
				number = list.get(i).getNick();
			} else {
				number = number + "," + list.get(i).getNick();
			}
		}
		if ((number != null && !number.equals(""))) {
			Message msg = new Message();
			msg.what = 12;
			msg.arg1 = endnum;
			LoadHandler.sendMessage(msg);

		} else {
			Message msg = new Message();
			msg.what = 13;
			msg.arg1 = endnum;
			LoadHandler.sendMessage(msg);
		}

	}

	/**
	 * Sets up views and state, then starts the contacts thread. list and currlist must exist
	 * before namber.start(), because the thread writes to list.
	 */
	private void findview() {
		dgjApplication = (DGJApplication) getApplication();
		loginConfig = dgjApplication.getLoginConfig();
		characterParser = CharacterParser.getInstance();
		view_phone = (TextView) findViewById(R.id.tv_usertishi);// 数据库中没有记录的时候
		view_userphone = findViewById(R.id.ll_usersoujitongxun);// 通讯录中有用户的时候
		alv_phone = (ListView) findViewById(R.id.alv_phone_lianxiren);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		 loadView = LayoutInflater.from(PhoneContact_activity.this)
		 .inflate(R.layout.listview_more, null);
		footTv=(TextView)loadView.findViewById(R.id.listciew_moreBtn);
		footTv.setHeight(52);
		
		// The footer is added before setAdapter, which older ListView versions require.
		alv_phone.addFooterView(loadView);
		cpd = CustomProgressDialog.createDialog(this);
		cpd.setMessage("加载中 ...");
		cpd.setCanceledOnTouchOutside(false);
		cpd.show();


		list = new ArrayList<User_huanxin>();
		currlist = new ArrayList<User_huanxin>();
		adapter = new PhoneContacts_adapter(PhoneContact_activity.this,
				currlist);
		alv_phone.setAdapter(adapter);
		PhoneNamber namber = new PhoneNamber();
		namber.start();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mClearEditText.getWindowToken(), 0);
		sideBar.setOnTouchingLetterChangedListener(new SideBarOnTouchListener());
		sideBar.setTextView(dialog);
		mClearEditText.addTextChangedListener(new EditChangedListener());
		footTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click moves the window forward by 100. With 250 contacts, the first click
				// loads [100,200), the second loads [200,250), and the third finds startNum 300 >
				// 250 and only shows a toast.
				startNum=endNum;
				endNum=endNum+100;
				int size;
				if(endNum>list.size()){
					size=list.size();
				} else {
					size=endNum;
				}
				if(startNum>list.size()){
					Toast.makeText(PhoneContact_activity.this, "已经没有数据了", Toast.LENGTH_SHORT).show();
				}else{
					if (cpd != null)
						cpd.show();
				
					setNumber(startNum, size);
				}
			}
		});

	}

	/**
	 * An empty filter shows currlist itself, so the sort below reorders currlist. A non-empty
	 * filter keeps rows whose name contains the text, or whose name or phone spelling from
	 * CharacterParser starts with it. The footer is hidden while a filter is active.
	 */
	private void filterData(String filterStr) {
		List<User_huanxin> filterDateList = new ArrayList<User_huanxin>();
		if (TextUtils.isEmpty(filterStr)) {
			loadView.setVisibility(View.VISIBLE);
			filterDateList = currlist;
		} else {
			loadView.setVisibility(View.INVISIBLE);
			filterDateList.clear();

			try {
				for (User_huanxin sortModel : currlist) {
					String phone = sortModel.getNick();
					String name = sortModel.getUsername();
					if (name.indexOf(filterStr.toString()) != -1
							|| characterParser.getSelling(name).startsWith(
									filterStr.toString())
							|| characterParser.getSelling(phone).startsWith(
									filterStr.toString())) {
						filterDateList.add(sortModel);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 根据a-z进行排序
		try {
			Collections.sort(filterDateList, new Comparator<User_huanxin>() {

				@Override
				public int compare(User_huanxin lhs, User_huanxin rhs) {
					// When either header is null the result is always 1, so such pairs do not
					// compare consistently in both directions.
					if ((lhs.getHeader() != null && rhs.getHeader() != null)) {
						return lhs.getHeader().compareTo(rhs.getHeader());
					} else {
						return 1;
					}
				}
			});
			adapter.updateListView(filterDateList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class EditChangedListener implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			filterData(s.toString());
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	private class SideBarOnTouchListener implements
			SideBar.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(String s) {
			// Jumps to the first row of the touched letter; -1 means no row has that letter.
			int position = adapter.getPositionForSection(s.charAt(0));
			if (position != -1) {
				alv_phone.setSelection(position);
			}
		}

	}

	public void back(View v) {
		finish();
	}

	/**
	 * Builds a fresh user holding only the username, so its nick is empty and the header always
	 * comes from the username. "item_new_friends", an empty name, or a leading digit gives "@".
	 * Otherwise the header is the uppercase first letter of the HanziToPinyin target for the first
	 * character, for example "张三" to "Z". Anything outside a to z also falls back to "@".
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
		if ("item_new_friends".equals(username)) {
			user.setHeader("@");
		} else if (TextUtils.isEmpty(headerName) || Character.isDigit(headerName.charAt(0))) {
			user.setHeader("@");
		} else {
			user.setHeader(HanziToPinyin
					.getInstance().get(headerName.substring(0, 1)).get(0).target
					.substring(0, 1).toUpperCase());
			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("@");
			}
		}
		return user;
	}

	/**
	 * Posts the current page's numbers and returns the raw response string; onPostExecute merges
	 * the result into currlist on the UI thread.
	 */
	class huoquusermessge extends AsyncTask<String, Void, String> {
		public huoquusermessge() {
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String user_list = "/index.php/friends/friends/contacts";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair vptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair vpusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			// number is read when the task runs, so it reflects the last setNumber call.
			NameValuePair vpcontacts = new BasicNameValuePair("contacts", number);
			list.add(vpcontacts);
			list.add(vpusername);
			list.add(vptoken);

			String result = MyHttpClient.executeRequest(
					"https://api.example" + user_list, list);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				cpd.dismiss();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			Log.i(TAG, " result = " + result);
			// Every branch refreshes the adapter. Once more than one page is loaded, it jumps to
			// the last row.
			if (result != null && !result.equals("")) {
				// These sentinel strings from MyHttpClient are treated like an empty reply: the
				// rows stay as the contacts read them.
				if (result.equals("requestouttime")) {
					adapter.notifyDataSetChanged();
					if(currlist.size()>100){
						alv_phone.setSelection(currlist.size()-1);
						}
					
				} else if (result.equals("outtime")) {
					adapter.notifyDataSetChanged();
					if(currlist.size()>100){
						alv_phone.setSelection(currlist.size()-1);
						}
					
				} else if (result.equals("error")) {
					adapter.notifyDataSetChanged();
					if(currlist.size()>100){
					alv_phone.setSelection(currlist.size()-1);
					}
				} else {
					try {
						JSONObject jsob = new JSONObject(result);
						// The rows are enriched only on status 0 with a result ending in "]",
						// meaning an array. Other replies only re-sort.
						if (jsob.has("status") && jsob.getInt("status") == 0) {

							if (jsob.has("result")
									&& jsob.getString("result").endsWith("]")) {

								JSONArray array = jsob
										.getJSONArray("result");
								int count = array.length();
								for (int i = 0; i < count; i++) {
									JSONObject obt = array
											.getJSONObject(i);
									String phone = obt
											.getString("username");
									// The returned username is a phone number. The index stored
									// under phone + "phone" picks its row in currlist, and that
									// row's contact name is kept as nick.
									String nick = currlist.get(
											DBhelper.getint(phone + "phone"))
											.getUsername();
									User_huanxin huanxin = new User_huanxin();
									// A non-empty server nickname goes through the
									// "item_new_friends" case, which gives header "@"; otherwise
									// the header comes from the contact name.
									if (obt.getString("nickname") == null
											|| obt.getString("nickname")
													.equals("")) {
										huanxin = setUserHead(nick);
									} else {
										huanxin = setUserHead("item_new_friends");
									}
									currlist.get(
											DBhelper.getint(phone + "phone"))
											.setHeader(huanxin
													.getHeader());
									currlist.get(
											DBhelper.getint(phone + "phone"))
											.setUsername(nick);
									// The nick is reset to the phone number, then overwritten
									// below by the server nickname when the reply has one.
									currlist.get(
											DBhelper.getint(phone + "phone"))
											.setNick(phone);
									if (obt.has("avatar"))
										currlist.get(
												DBhelper.getint(phone
														+ "phone"))
												.setAvatar(
														obt.getString("avatar"));
									if (obt.has("nickname"))
										currlist.get(
												DBhelper.getint(phone
														+ "phone"))
												.setNick(
														obt.getString("nickname"));
									if (obt.has("is_friend"))
										currlist.get(
												DBhelper.getint(phone
														+ "phone"))
												.setFriend(
														obt.getString("is_friend"));
									if (obt.has("id"))
										currlist.get(
												DBhelper.getint(phone
														+ "phone"))
												.setEid(obt
														.getString("id"));
									ToastUtils.Log_e(
											"***********",
											currlist.get(
													DBhelper.getint(phone
															+ "phone"))
													.getNick());
								}

								// Re-sorts by header after all updates so the side bar positions
								// match the new headers.
								Collections.sort(currlist,
										new Comparator<User_huanxin>() {

											@Override
											public int compare(
													User_huanxin lhs,
													User_huanxin rhs) {
												if ((lhs.getHeader() != null && rhs.getHeader() != null)) {
													return lhs.getHeader()
															.compareTo(
																	rhs.getHeader());
												} else {
													return 1;
												}
											}
										});
								adapter.notifyDataSetChanged();
								if(currlist.size()>100){
								alv_phone.setSelection(currlist.size()-1);
								}
							} else {
								Collections.sort(currlist,
										new Comparator<User_huanxin>() {

											@Override
											public int compare(
													User_huanxin lhs,
													User_huanxin rhs) {
												if ((lhs.getHeader() != null && rhs.getHeader() != null)) {
													return lhs.getHeader()
															.compareTo(
																	rhs.getHeader());
												} else {
													return 1;
												}
											}
										});
								adapter.notifyDataSetChanged();
								if(currlist.size()>100){
								alv_phone.setSelection(currlist.size()-1);
								}

							}

						} else {
							Collections.sort(currlist,
									new Comparator<User_huanxin>() {

										@Override
										public int compare(User_huanxin lhs,
												User_huanxin rhs) {
											if ((lhs.getHeader() != null && rhs.getHeader() != null)) {
												return lhs.getHeader()
														.compareTo(
																rhs.getHeader());
											} else {
												return 1;
											}
										}
									});
							adapter.notifyDataSetChanged();
							if(currlist.size()>100){
							alv_phone.setSelection(currlist.size()-1);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				adapter.notifyDataSetChanged();
				if(currlist.size()>100){
				alv_phone.setSelection(currlist.size()-1);
				}

			}

		}

	}

}
