/*
 * Lets the user pick a room by drilling down through estate, building, unit, floor and room, then
 * returns the room id and a combined room name to the caller. The estate comes from the CellList
 * activity through onActivityResult. Each later level is fetched by an AsyncTask keyed on the id
 * chosen one level up, and the rows it returns fill a PickDialog built in the same click handler.
 * Picking any level clears every level below it, so the id fields always hold an unbroken chain
 * from the top. Commit only succeeds once a room id is set.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.entity.PickDialog;
import com.fenlenia.dgj.intface.PickDialogListener;
import com.fenlenia.dgj.task.GetSessionTask;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseCell extends ActivitySupport{
	private ImageView btn_back;
	private Button commit;
	private TextView tv_cell,tv_builder,tv_unit,tv_floor,tv_num;

	/**
	 * Rows parsed from each server response by JsonUtil.getArraylistTwo; each list replaces the
	 * previous one on every fetch rather than being appended to.
	 */
	private List<HashMap<String,Object>> cellLists=new ArrayList<HashMap<String,Object>>();
	private List<HashMap<String,Object>> builderLists=new ArrayList<HashMap<String,Object>>();
	private List<HashMap<String,Object>> unitLists=new ArrayList<HashMap<String,Object>>();
	private List<HashMap<String,Object>> roomLists=new ArrayList<HashMap<String,Object>>();
	private List<HashMap<String,Object>> floorLists=new ArrayList<HashMap<String,Object>>();
	private PickDialog pdcell,pdBuilder,pdUnit,pdFloor,pdRoom;
	/**
	 * Display names of the current choices, kept only so commit can join them into the returned
	 * room name.
	 */
	private String cellName,builder,unit,floor,roomNum;
	/**
	 * Ids chosen at each level, with the empty string meaning not chosen yet; each click handler
	 * refuses to fetch a level until the id above it is set.
	 */
	private String itemCellId="",itemBuilderId="",itemUnitId="",itemFloorId="";
	/**
	 * Room id handed back on commit; it stays empty until a room row is picked and is cleared
	 * whenever any level above changes.
	 */
	private String currentRoomId="";
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_cell);
		dgjApplication=getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig=dgjApplication.getLoginConfig();

		findView();
		init();
	}
	protected void findView(){
		btn_back=(ImageView) findViewById(R.id.btn_chcell_back);
		commit=(Button) findViewById(R.id.btn_choosecell_commit);

		tv_cell=(TextView) findViewById(R.id.cellname);
		tv_builder=(TextView) findViewById(R.id.builder);
		tv_unit=(TextView) findViewById(R.id.unit);
		tv_floor=(TextView) findViewById(R.id.floor);
		tv_num=(TextView) findViewById(R.id.num);

	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		loginConfig=dgjApplication.getLoginConfig();
		super.onResume();
	}
	protected void init() {
		tv_cell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 0 is not checked on return; onActivityResult acts only on result
				// code 1.
				Intent intent=new Intent(ChooseCell.this,CellList.class);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
		});
		tv_builder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(itemCellId==""){
					showToast("请先选择小区");
				}else {
					// Without a connection no request is sent, so the dialog built below is not
					// shown for this tap.
					if (validateInternet()) {
						GetBuilderTask gBuilderTask=new GetBuilderTask();
						gBuilderTask.execute();
					}
					// The dialog is assigned right after execute(), and onPostExecute also runs on
					// the main thread, so pdBuilder is already set when the task calls show() on
					// it.
					pdBuilder=new PickDialog(context,"请选择楼宇",
							"name",new PickDialogListener(){
						// A new building makes the unit, floor and room choices stale, so their
						// text and ids are cleared here and must be picked again.
						public void onListItemClick(int currentItemPosition,String content,String id){
							builder=content;
							tv_builder.setText(builder);
							itemBuilderId=id;
							tv_unit.setText("");
							itemUnitId="";
							tv_floor.setText("");
							itemFloorId="";
							tv_num.setText("");
							currentRoomId="";
						}

						@Override
						public void onCancel() {}
					});
				}

			}
		});
		tv_unit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same gate as the building field: the unit request needs a building id to send.
				if(itemBuilderId==""){
					ChooseCell.this.showToast("请先选择楼宇");
				}else {
					if (validateInternet()) {
						GetUnitTask getUnitTask=new GetUnitTask();
						getUnitTask.execute();
					}
					pdUnit=new PickDialog(context,"请选择单元",
							"name",new PickDialogListener(){
						// Choosing a unit clears only floor and room; the building and estate stay
						// as they are.
						public void onListItemClick(int currentItemPosition,String content,String id){
							unit=content;
							tv_unit.setText(unit);
							itemUnitId=id;
							tv_floor.setText("");
							itemFloorId="";
							tv_num.setText("");
							currentRoomId="";
						}

						@Override
						public void onCancel() {}
					});
				}
			}
		});
		tv_floor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The floor request sends the unit id, so a unit must be chosen first.
				if(itemUnitId==""){
					ChooseCell.this.showToast("请先选择单元");
				}else {
					if (validateInternet()) {
						GetFloorTask gFloorTask=new GetFloorTask();
						gFloorTask.execute();
					}
					pdFloor=new PickDialog(context,"请选择楼层",
							"name",new PickDialogListener(){
						// Choosing a floor clears only the room choice.
						public void onListItemClick(int currentItemPosition,String content,String id){
							floor=content;
							tv_floor.setText(floor);
							itemFloorId=id;
							tv_num.setText("");
							currentRoomId="";
						}

						@Override
						public void onCancel() {
						}
					});
				}
			}
		});
		tv_num.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The room request sends the floor id, so a floor must be chosen first.
				if(itemFloorId==""){
					ChooseCell.this.showToast("请先选择楼层");
				}else {
					if (validateInternet()) {
						GetRoomTask getRoomTask=new GetRoomTask();
						getRoomTask.execute();
					}
					pdRoom=new PickDialog(context,"请选择房间",
							"name",new PickDialogListener(){
						// The room is the last level, so nothing below it needs clearing.
						public void onListItemClick(int currentItemPosition,String content,String id){
							roomNum=content;
							tv_num.setText(roomNum);
							currentRoomId=id;
						}
						@Override
						public void onCancel() {
						}
					});

				}
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
			}
		});
		commit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Commit is gated on the room id alone; the ids above it are guaranteed set
				// because the room field cannot be reached without them.
				if("".equals(currentRoomId)){
					showToast("请选择房间");
				}else {
					// Names are joined with no separator, so estate "A", building "B1", unit "U2",
					// floor "3" and room "301" give "AB1U23301".
					String roomName=cellName+builder+unit+floor+roomNum;
					Intent intent=new Intent();
					intent.putExtra("roomid", currentRoomId);  
					intent.putExtra("roomName", roomName);
					// The caller receives result code 0 with extras "roomid" and "roomName".
					setResult(0, intent); 
					finish();
					overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
				}
			}
		});
	}
	protected void onActivityResult(int requestCode,int resultCode,Intent intent){
		// Only result code 1 with data counts as a pick; any other return from CellList leaves the
		// current choices untouched.
		if(null!=intent&&resultCode==1){
			itemCellId=intent.getStringExtra("pickId");
			cellName=intent.getStringExtra("cellName");
			ChooseCell.this.showToast(cellName);
			tv_cell.setText(cellName);

			// A new estate invalidates every level below it, so all four are reset, including the
			// room id that gates commit.
			tv_builder.setText("");
			itemBuilderId="";
			tv_unit.setText("");
			itemUnitId="";
			tv_floor.setText("");
			itemFloorId="";
			tv_num.setText("");
			currentRoomId="";
		}
	}


	/**
	 * Fetches the buildings of the chosen estate and shows them in pdBuilder.
	 */
	class GetBuilderTask extends AsyncTask<String, Void, String>{
		protected void onPreExecute(){
			super.onPreExecute();
		}
		protected String doInBackground(String...params) {
			List <NameValuePair> ps =new ArrayList<NameValuePair>();
			// The estate id is sent under the key "cellid"; the unit, floor and room tasks reuse
			// the same key for their own parent id.
			NameValuePair cellIdPair=new BasicNameValuePair("cellid",itemCellId);
			ps.add(cellIdPair);
			String url="BillApp.do?getRidgetpole";
			String response=MyHttpClient.executeRequest("https://server.example/"+url,ps);
			return response;
		}
		protected void onPostExecute(String result) {
			// MyHttpClient returns these plain marker strings in place of JSON, so they are
			// handled before any parsing: "error" gives a generic toast, the two timeouts show
			// string resources, and "loginout" logs the user out.
			if("error".equals(result) ){
				toastError();
			}else if("requestouttime".equals(result)){
				showToast(getResources().getString(R.string.request_outtime));	
			}else if("outtime".equals(result)){
				showToast(getResources().getString(R.string.socket_exception_error));	
			}else if("loginout".equals(result)){
				kickUser();
			}else{
				JSONObject jsonObj;
				try {
					jsonObj= new JSONObject(result);
					// "success" is read as text, so only a value equal to "true" (ignoring case)
					// counts as success; anything else takes the failure branch.
					boolean isSuc=Boolean.parseBoolean(jsonObj.getString("success"));
					if(isSuc==false){
						String msg=jsonObj.getString("msg");
						// An expired session starts GetSessionTask and shows nothing, so the user
						// has to tap the field again to load the list.
						if ("timeout".equals(msg)) {
							// session 失效，前台处理
							GetSessionTask gTask=new GetSessionTask(ChooseCell.this);
							gTask.execute();
							return;
						} else {
							showToast(msg);
							return;
						}
					}else if(isSuc==true && !isFinishing()){
						String jsonStr=jsonObj.getString("obj");
						builderLists=JsonUtil.getArraylistTwo(jsonStr);

						pdBuilder.show();
						// The dialog opens first and its rows are loaded 1000 ms later through a
						// main-thread Handler.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								pdBuilder.initListViewData(builderLists);
							}
						}, 1000);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
	/**
	 * Loads all estates through executeRequest2 with no parameters, storing the rows in cellLists
	 * without showing them.
	 */
	class GetCellTask extends AsyncTask<String, Void, String>{
		protected String doInBackground(String...params) {
			String url="regControllerApp.do?getAllCell";
			String response=MyHttpClient.executeRequest2("https://server.example/"+url);
			return response;
		}
		protected void onPostExecute(String result) {
			if("error".equals(result)){
				toastError();
			}else if("requestouttime".equals(result)){
				showToast(getResources().getString(R.string.request_outtime));	
			}else if("outtime".equals(result)){
				showToast(getResources().getString(R.string.socket_exception_error));	
			}else if("loginout".equals(result)){
				kickUser();
			}else{
				try {
					JSONObject jsonObj = new JSONObject(result);
					boolean isSuc=Boolean.parseBoolean(jsonObj.getString("success"));
					if(isSuc==false){
						String msg=jsonObj.getString("msg");
						if("timeout".equals(msg)){
							GetSessionTask gTask=new GetSessionTask(ChooseCell.this);
							gTask.execute();
						}else{
							showToast(msg);
						}
					}else if(isSuc==true){
						String jsonStr=jsonObj.getString("obj");
						cellLists=JsonUtil.getArraylistTwo(jsonStr);
						super.onPostExecute(result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Fetches the units of the chosen building by sending the building id, then shows them in
	 * pdUnit.
	 */
	class GetUnitTask extends AsyncTask<String, Void, String>{
		protected String doInBackground(String...params) {
			List <NameValuePair> ps =new ArrayList<NameValuePair>();
			NameValuePair pbid=new BasicNameValuePair("cellid",itemBuilderId);
			ps.add(pbid);
			String url="BillApp.do?getUnit";
			String response=MyHttpClient.executeRequest("https://server.example/"+url,ps);
			return response;
		}
		protected void onPostExecute(String result) {
			if("error".equals(result)){
				toastError();
			}else if("requestouttime".equals(result)){
				showToast(getResources().getString(R.string.request_outtime));	
			}else if("outtime".equals(result)){
				showToast(getResources().getString(R.string.socket_exception_error));	
			}else if("loginout".equals(result)){
				kickUser();
			}else{
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					boolean isSuc=Boolean.parseBoolean(jsonObj.getString("success"));
					if(isSuc==false){
						String msg=jsonObj.getString("msg");
						// On a session timeout this task renews the session and then falls through
						// to the super call instead of returning.
						if ("timeout".equals(msg)) {
							GetSessionTask gTask=new GetSessionTask(ChooseCell.this);
							gTask.execute();
						} else {
							showToast(msg);
							return;
						}
					}else if(isSuc==true && !isFinishing()){
						String jsonStr=jsonObj.getString("obj");
						unitLists=JsonUtil.getArraylistTwo(jsonStr);
						pdUnit.show();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								pdUnit.initListViewData(unitLists);
							}
						}, 1000);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
	/**
	 * Fetches the floors of the chosen unit; the rows are stored in unitLists and passed to
	 * pdFloor.
	 */
	class GetFloorTask extends AsyncTask<String, Void, String>{
		protected String doInBackground(String...params) {
			List <NameValuePair> ps =new ArrayList<NameValuePair>();
			NameValuePair pcellid=new BasicNameValuePair("cellid",itemUnitId);
			ps.add(pcellid);
			String url="BillApp.do?getFloor";
			String response=MyHttpClient.executeRequest("https://server.example/"+url,ps);
			return response;
		}
		protected void onPostExecute(String result) {
			if("error".equals(result)){
				toastError();
			}else if("requestouttime".equals(result)){
				showToast(getResources().getString(R.string.request_outtime));	
			}else if("outtime".equals(result)){
				showToast(getResources().getString(R.string.socket_exception_error));	
			}else if("loginout".equals(result)){
				kickUser();
			}else{
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					boolean isSuc=Boolean.parseBoolean(jsonObj.getString("success"));
					if(isSuc==false){
						String msg=jsonObj.getString("msg");
						if ("timeout".equals(msg)) {
							GetSessionTask gTask=new GetSessionTask(ChooseCell.this);
							gTask.execute();
						} else {
							showToast(msg);
							return;
						}
					}else if(isSuc==true && !isFinishing()){
						String jsonStr=jsonObj.getString("obj");
						unitLists=JsonUtil.getArraylistTwo(jsonStr);
						pdFloor.show();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								pdFloor.initListViewData(unitLists);
							}
						}, 1000);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
	/**
	 * Fetches the rooms on the chosen floor by sending the floor id, then shows them in pdRoom.
	 */
	class GetRoomTask extends AsyncTask<String, Void, String>{
		protected String doInBackground(String...params) {
			List <NameValuePair> ps =new ArrayList<NameValuePair>();
			NameValuePair pcellid=new BasicNameValuePair("cellid",itemFloorId);
			ps.add(pcellid);
			String url="BillApp.do?getRoomByUnit";
			String response=MyHttpClient.executeRequest("https://server.example/"+url,ps);
			return response;
		}
		protected void onPostExecute(String result) {
			if("error".equals(result)){
				toastError();
			}else if("requestouttime".equals(result)){
				showToast(getResources().getString(R.string.request_outtime));	
			}else if("outtime".equals(result)){
				showToast(getResources().getString(R.string.socket_exception_error));	
			}else if("loginout".equals(result)){
				kickUser();
			}else{
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					boolean isSuc=Boolean.parseBoolean(jsonObj.getString("success"));
					if(isSuc==false){
						String msg=jsonObj.getString("msg");
						if ("timeout".equals(msg)) {
							GetSessionTask gTask=new GetSessionTask(ChooseCell.this);
							gTask.execute();
						} else {
							showToast(msg);
							return;
						}
					}else if(isSuc==true && !isFinishing()){
						String jsonStr=jsonObj.getString("obj");
						roomLists=JsonUtil.getArraylistTwo(jsonStr);
						pdRoom.show();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								pdRoom.initListViewData(roomLists);
							}
						}, 1000);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
}
