/*
 * Logs the saved account into the shared XMPP connection off the main thread and reports the
 * outcome as a code. login connects and authenticates, and doInBackground returns its code. On
 * code 0 only, onPostExecute attaches a listener that forwards every incoming Message to the
 * caller's Handler, then starts the application's service. The nested GetSessionIdTask posts the
 * IMEI and username to the server and saves the config on success; SaveMsgTask stores offline
 * messages much as ReConnectService does.
 */
package com.fenlenia.dgj.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.fenlenia.dgj.activity.ActivitySupport;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.HashMapList;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.util.DES3Util;
import com.fenlenia.dgj.util.DateUtil;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoLoginTask extends AsyncTask<String, Integer, Integer>{
	private LoginConfig loginConfig;
	
	/**
	 * Set in login on the background thread and read in onPostExecute; on code 0 it holds the
	 * logged-in connection.
	 */
	private XMPPConnection connection;
	private Context context;
	private ArrayList<Message> msgs;
	private String[] args;
	private OfflineMessageManager offlineManager;
	private Handler handler;
	private DGJApplication dgjApplication;
	private ActivitySupport activitySupport;
	
	
	/**
	 * Context and application are taken from activitySupport once, at construction, not when the
	 * task runs.
	 */
	public AutoLoginTask(ActivitySupport activitySupport,LoginConfig loginConfig,Handler handler){
		this.activitySupport = activitySupport;
		this.loginConfig = loginConfig;
		this.context=activitySupport.getContext();
		this.handler=handler;
		this.dgjApplication = activitySupport.getDGJApplication();
		
	}


	@Override
	protected Integer doInBackground(String... params) {
		Integer resoult=login();
		return resoult;
	}


	@Override
	protected void onProgressUpdate(Integer... values) {
		
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Only 0 changes state; 3, 4 and 5 are just printed.
		switch (result) {
		case 0:	
			  
			// The filter passes only Message packets, which makes the cast in processPacket hold;
			// from here on every incoming message goes to the handler.
			connection.addPacketListener(new PacketListener(){
				public void processPacket(Packet packet) {
					Message message=(Message)packet;
					 System.out.println(message.getBody());                      
                     // The handler reads the body under "content" and the sender under "from", and
                     // must match what 3.
                     Bundle bundle=new Bundle();
                     bundle.putString("content", message.getBody());
                     bundle.putString("from", message.getFrom());
                     android.os.Message msg=new android.os.Message();
                     msg.setData(bundle);
                     msg.what=3;
                     handler.sendMessage(msg);     //发送到handler里面处理
				}
			 },new PacketFilter(){
				 public boolean accept(Packet packet) {
					return packet instanceof Message;
				 }
			 }
			);
			
			// Called only after the listener is attached.
			dgjApplication.startService();
			System.out.println("----------asmack登录完成");	
			
			break;
		case 3:
			
		    System.out.println("eeeeeeeeeeee登录账户或者密码错误");
					
			break;
		case 4:		
			
			System.out.println("eeeeeeeeeeee服务器连接失败");	
			break;
			
		case 5:
			System.out.println("eeeeeeeeeeee 未知异常");
		default:
			break;
		}
		super.onPostExecute(result);
	}


	/**
	 * 登录结果：0 成功，3 账户或密码错误，4 服务器连接失败，5 未知异常
	 */
	private Integer login() {
		
		String username=loginConfig.getUsername();
		String password=loginConfig.getPassword();
		// If decryption throws, the stored password is used unchanged.
		try {
			password=DES3Util.decrypt1(loginConfig.getPassword(), "PLACEHOLDER_PASSWORD_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays 0 only when both connect and login return normally.
		Integer statu=0;		
		try {			
			connection = XmppConnectionManager.getInstance().getConnection();
			connection.connect();
			connection.login(username, password);		
		}catch (XMPPException e) {		
			if(e instanceof XMPPException)
			{
		        // Without an XMPPError the code stays 0 and falls to 4. For example, 401 or 403
		        // gives 3, and 503 gives 4.
		        final XMPPError error = e.getXMPPError();
		        int errorCode=0;
		        if (error != null) {
		            errorCode=error.getCode();
		        }		        
		        
		        if(errorCode==401){
		        	statu= 3;
		        }else if(errorCode==403){	
		        	statu=3;
		        }else{
		            statu=4;				
		        }
			}else
			{
				statu=5;								
			}
		     return statu;
		}catch (Exception e) {
				// Any other exception, such as a runtime error in connect or login, gives 5.
				statu=5;
				return statu;
		}
		return statu;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Message> getMsgs(Iterator<Message> it) {
		ArrayList<Message> msgs = new ArrayList<Message>();
		while (it.hasNext()) {
			Message message = it.next();
			msgs.add(message);
			System.out.println(message.getBody());
		}
		return msgs;
	}

	protected boolean filterMsg(String title) {
		return "删除用户".equals(title);
	}

	
	
	/**
	 * Posts the IMEI and username to the login endpoint. onPostExecute ignores "error",
	 * "requestouttime" and the timeout resource string. Otherwise, when "success" is true, it
	 * decrypts "obj", hands it to JsonUtil.getArraylistTwo and saves loginConfig. A JSONException
	 * returns before super.onPostExecute; other exceptions are logged and it continues.
	 */
	class GetSessionIdTask extends AsyncTask<String , Void, String>{
		
		@Override
		protected String doInBackground(String... params) {
			String url="regControllerApp.do?loginforapp";
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair pimei=new BasicNameValuePair("imei", loginConfig.getImei());
			NameValuePair pusername=new BasicNameValuePair("username", loginConfig.getUsername());
			ps.add(pimei);
			ps.add(pusername);
			String resultStr=MyHttpClient.executeRequest("https://server.example/"+url, ps);
			return resultStr;
		}

		@Override
		protected void onPostExecute(String result) {
			if(!("error".equals(result)||"requestouttime".equals(result)||context.getResources().getString(R.string.conn_outtime_error).equals(result))){
				try {
					JSONObject jsonObj = new JSONObject(result);
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if(isSuc){
						JsonUtil.getArraylistTwo(DES3Util.decrypt1(jsonObj.getString("obj"), "PLACEHOLDER_OBJ_KEY"));
						dgjApplication.saveLoginConfig(loginConfig);
					}
				} catch (JSONException e) {				
					e.printStackTrace();
					return;
				}catch (Exception e) {				
					e.printStackTrace();
				}
					super.onPostExecute(result);
				}	
		}	
	}
	
	
	
	/**
	 * Differs from the ReConnectService version in saving rows under loginConfig's username. Its
	 * onPostExecute marks the config online, tries connect if disconnected, then sends an
	 * available presence either way.
	 */
	class SaveMsgTask extends AsyncTask<String, Void, String>{
		
		@Override
		protected String doInBackground(String... params) {
			String status="";
			offlineManager=new OfflineMessageManager(connection);
			try {
				@SuppressWarnings("unchecked")
				Iterator<Message> it = offlineManager.getMessages();						
				msgs=getMsgs(it);// 使用offline获得离线消息
              if(msgs.size()!=0){
            	  for(Message message:msgs){
            		   // Built before parsing, so a body that fails to parse is still saved, only
            		   // without a broadcast.
            		   args=new String[]{message.getFrom(),DateUtil.getDate1(),message.getBody()};
            		   String json=message.getBody();
            		   try {
						Map<String,Object> map=JsonUtil.getJosn(json);
						String title=map.get("title").toString();
						String roomid=map.get("roomid").toString();
						String housename=map.get("houseName").toString();
						if(filterMsg(title)){
							Intent intent=new Intent();
							intent.putExtra("title", title);
							intent.putExtra("roomid", roomid);
							intent.setAction("outtimenotice");
							context.sendBroadcast(intent);
							// 删除用户的通知不保存到数据库
							continue;
						}else{
							Intent intent=new Intent();
							intent.putExtra("title", title);
							intent.putExtra("type", housename);
							intent.setAction("newmessage.notice");
							context.sendBroadcast(intent);	
						}
					   } catch (Exception e) {
						e.printStackTrace();
					   }
            		   HashMapList.saveMessage(args,loginConfig.getUsername());
            	  }
            	 offlineManager.deleteMessages();
            	 status="success";
              }else{status="ok";}
			} catch (XMPPException e) {
				e.printStackTrace();
				status="error";
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			
			if("success".equals(result)){
			    Intent intent=new Intent("newofflinemessage");			
	            context.sendBroadcast(intent);
			}else if("error".equals(result)){
				Log.d("--------", "离线信息获取失败");
			}			
			loginConfig.setOnline(true);
			// Connect errors are only logged; the presence below is sent whether or not the
			// connect succeeded.
			if (!connection.isConnected()) {
				try {
					connection.connect();
				} catch (XMPPException e) {
					e.printStackTrace();
				}catch (Exception e) {				
					e.printStackTrace();
				}
		    } 
			Presence presence = new Presence(Presence.Type.available);
			connection.sendPacket(presence);
			super.onPostExecute(result);
		}
		
	}
	 
}
