/*
 * Sends form POSTs and returns the body of a 200 response, copying the JSESSIONID cookie from the
 * response into a static field. Every later request sends that field back as a Cookie header. Each
 * call builds a new client through getHttpClient, so the session carries over only through that
 * field. executeRequest2 sends whatever entity the last executeRequest call left in httpEntity, so
 * it relies on that earlier call.
 */
package com.fenlenia.dgj.util;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.Update;
import com.fenlenia.dgj.exception.AppException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Posts forms over Apache HttpClient and keeps one session id in a static field that all calls
 * share. Results are the response body or marker strings such as "error", "outtime" and
 * "loginout". The request fields are static too, so one request runs at a time.
 */
public class MyHttpClient {
	
	/**
	 * Stays null until a 200 response carries a JSESSIONID cookie; while it is null, no Cookie
	 * header is sent.
	 */
	public static String JSESSIONID = null;
	public static DefaultHttpClient httpClient;
	public static HttpEntity httpEntity;
	public static HttpPost httpPost;
	public static HttpResponse httpResponse;
	/**
	 * Both timeouts are in milliseconds: 6000 ms to connect and 8000 ms to wait for socket data.
	 */
	public static final int REQUEST_TIMEOUT = 6*1000;
	public static final int SO_TIMEOUT = 8*1000;
	
	public static synchronized String executeRequest(String path,List<NameValuePair> params){
		// Returned unchanged when the status is anything other than 200, 1111 or 404, so a 500
		// response yields "".
		String ret="";
		try {
			httpPost = new HttpPost(path);
			// The UTF-8 form body is also kept in the static httpEntity field, where
			// executeRequest2 picks it up.
			httpEntity = new UrlEncodedFormEntity(params,"UTF-8");
			httpPost.setEntity(httpEntity);
			if (JSESSIONID !=null) {
				httpPost.setHeader("Cookie", "JSESSIONID="+JSESSIONID);
			}
			
			// A new client starts with an empty cookie store, so the loop below sees only cookies
			// set by this one response.
			httpClient = (DefaultHttpClient) getHttpClient();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "error";
		}
		try {
			httpResponse =  httpClient.execute(httpPost);
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code ==200) {
			
				HttpEntity	entity = httpResponse.getEntity();
				
				ret = EntityUtils.toString(entity);
				//读取返回的cookie 放入本地
				CookieStore mCookieStore = httpClient.getCookieStore();
				// The first cookie named JSESSIONID replaces the stored id; if there is none, the
				// previous id is kept.
				List<Cookie> cookies = mCookieStore.getCookies();
					for (int i=0;i<cookies.size();i++) {
						if("JSESSIONID".equals(cookies.get(i).getName())) {
							JSESSIONID = cookies.get(i).getValue();
							break;
						}
					}
			}else if(code == 1111) {
				System.out.println("+++++++++++++++有用户重复登录");
				return "loginout";
			}else if(code == 404) {
				return "error";
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "error";
		} catch (ConnectTimeoutException e) {
			System.out.println("ConnectTimeoutException");
			e.printStackTrace();
			// Here a connect timeout gets its own marker, "requestouttime", while a read timeout
			// returns "outtime".
			return "requestouttime";
		}catch (SocketTimeoutException e) {
			System.out.println("SocketTimeoutException");
			e.printStackTrace();
			return "outtime";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "UnknownHostException";
		} catch (IOException e) {
			e.printStackTrace();
			return "error";
		}
		return ret;
	}
	
	

/**
 * Posts to path with no new parameters, using the entity left in httpEntity by the last
 * executeRequest; if none has run, that field is still null.
 */
public static synchronized String executeRequest2(String path){
		
		String ret = "";
		httpPost = new HttpPost(path);
		httpPost.setEntity(httpEntity);
		if (JSESSIONID !=null) {
			httpPost.setHeader("Cookie", "JSESSIONID="+JSESSIONID);
        }
		httpClient = (DefaultHttpClient) getHttpClient();
		try {
			httpResponse = httpClient.execute(httpPost);
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code ==200) {
				HttpEntity	entity = httpResponse.getEntity();
				ret = EntityUtils.toString(entity);
				//读取返回的cookie 放入本地
				CookieStore mCookieStore = httpClient.getCookieStore();
				List<Cookie> cookies = mCookieStore.getCookies();
					for (int i=0;i<cookies.size();i++) {
						if("JSESSIONID".equals(cookies.get(i).getName())) {
							JSESSIONID = cookies.get(i).getValue();
							break;
						}
					}
			}else if(code == 1111) {
				System.out.println("+++++++++++++++有用户重复登录");
				return "loginout";
			}else if(code == 404) {
				return "error";
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "error";
		} catch (ConnectTimeoutException e) {
			System.out.println("ConnectTimeoutException");
			e.printStackTrace();
			// Unlike executeRequest, both kinds of timeout map to "outtime" here.
			return "outtime";
		}catch (SocketTimeoutException e) {
			System.out.println("SocketTimeoutException");
			e.printStackTrace();
			return "outtime";
		} catch (IOException e) {
			e.printStackTrace();
			return "error";
		}
		System.out.println("++++++++"+ret);
		return ret;
	}
	
	
	/**
	 * Called once per request, so no client or cookie store is shared between calls.
	 */
	public static HttpClient getHttpClient(){  
        BasicHttpParams httpParams = new BasicHttpParams();  
       //设置连接超时和 Socket 超时  
         HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);  
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
        HttpClient client = new DefaultHttpClient(httpParams);
        return client;  
    }
	
	/**
	 * Returns a newly constructed Update with nothing set by this method.
	 */
	public static Update checkVersion(DGJApplication appContext) throws AppException
	{
		Update update = new Update();
		return update;
	}
	

}
