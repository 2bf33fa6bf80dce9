/*
 * Converts between JSON text and Java maps, lists and strings. setJosn and ListToJson build JSON
 * by joining single-quoted keys and values in a buffer and passing the text to org.json, which
 * accepts single quotes. getJosn, getArraylist and getArraylistTwo go the other way and read every
 * value with getString, so numbers, booleans and nested objects all arrive as strings. None of the
 * methods keep state.
 */
package com.fenlenia.dgj.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/**
	 * Returns null for an empty map. Every key and value is cast to String, so a non-String entry
	 * throws ClassCastException; for example {name=Li} becomes {'name':'Li'}.
	 */
	public static JSONObject setJosn(Map map) throws Exception {
		JSONObject json = null;
		StringBuffer temp = new StringBuffer();
		if (!map.isEmpty()) {
			temp.append("{");
			Set set = map.entrySet();
			Iterator i = set.iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				temp.append("'" + key + "':");
				temp.append("'" + value + "',");
			}
			// Drops the comma after the last entry, so {'a':'1','b':'2', becomes {'a':'1','b':'2'
			// before the closing brace is added.
			if (temp.length() > 1) {
				temp =new StringBuffer(temp.substring(0, temp.length() - 1));
			}
			temp.append("}");
			json = new JSONObject(temp.toString());
		}
		return json;
	}

	
	/**
	 * Each map becomes one object whose values are turned into text by concatenation, so one map
	 * {id=3} yields [{'id':'3'}]. An empty list leaves the buffer empty, and the JSONArray
	 * constructor then throws JSONException.
	 */
	public static JSONArray ListToJson(List<HashMap<String ,Object>> listdata)throws JSONException{
		StringBuffer sb=new StringBuffer();
		if(listdata.size()>0){
			sb.append("[");
			for(int i=0;i<listdata.size();i++){
				sb.append("{");
				HashMap<String, Object> ha=listdata.get(i);
				Set<Map.Entry<String, Object>> set=ha.entrySet();
				Iterator<Map.Entry<String,Object>> iterator=set.iterator();
				while(iterator.hasNext()){
					Map.Entry<String, Object> entry=iterator.next();
					String key=entry.getKey();
					Object value=entry.getValue();
					sb.append("'"+key+"':");
					sb.append("'"+value+"',");
				}
				sb.deleteCharAt(sb.length()-1);
				sb.append("},");
			}
			sb.deleteCharAt(sb.length()-1);
			sb.append("]");
		}
		JSONArray jsonArray = new JSONArray(sb.toString());
		return jsonArray;
	}
	
	/**
	 * 解析一维json
	 */
	public static Map<String, Object> getJosn(String jsonStr)
			throws Exception {
		// Returns null for null or empty input. Only the top level is read, so a nested object is
		// stored as its JSON text.
		Map<String, Object> map = null;
		if (!TextUtils.isEmpty(jsonStr)) {
			map = new HashMap<String, Object>();

			// 首先解析第一层的json
			JSONObject json = new JSONObject(jsonStr);
			Iterator<String> i = json.keys();
			while (i.hasNext()) {
				String key = i.next();
				String value = json.getString(key);
				map.put(key, value);
			}
		}
		return map;
	}
	
	/**
	 * 解析二维json
	 */
	public static List<HashMap<String, Object>> getArraylist(String jsonStr,HashMap<String, Object> header) {
		
		// The header map is always element 0, so data rows start at index 1 and each row's num
		// matches its position. For example, [{a:x},{a:y}] gives header, {num=1,a=x}, {num=2,a=y}.
		// A parse failure is printed, and rows added before it are still returned.
		List<HashMap<String, Object>> listdata = new ArrayList<HashMap<String, Object>>();
		listdata.add(header);
		try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				int num=1;
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, Object> ha = new HashMap<String, Object>();
					JSONObject jb = jsonArray.getJSONObject(i);
					Iterator<String> iterator = jb.keys();
					ha.put("num", num++);
					while (iterator.hasNext()) {
						String key = iterator.next();
						String value = jb.getString(key);
						ha.put(key, value);
					}
					listdata.add(ha);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listdata;

	}
	
	/***
	 * 解析二维json
	 * @param jsonStr
	 */
	public static List<HashMap<String, Object>> getArraylistTwo(String jsonStr) {
		Log.i("amp", jsonStr+"      yihuo");
		// Flattens each object the same way as getArraylist, without the header or num entries.
		// Invalid JSON returns the rows read before the failure, which may be an empty list.
		List<HashMap<String, Object>> listdata = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, Object> ha = new HashMap<String, Object>();
					JSONObject jb = jsonArray.getJSONObject(i);
					Iterator<String> iterator = jb.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String value = jb.getString(key);
						ha.put(key, value);
					}
					listdata.add(ha);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listdata;

	}
	
	
	/***
	 * 解析二维json
	 * @param jsonStr
	 */
	public static boolean getJsonKey(String jsonStr) {
		Log.i("amp", jsonStr+"      yihuo");
		List<HashMap<String, Object>> listdata = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, Object> ha = new HashMap<String, Object>();
					JSONObject jb = jsonArray.getJSONObject(i);
					Iterator<String> iterator = jb.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String value = jb.getString(key);
						ha.put(key, value);
					}
					listdata.add(ha);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;

	}

	
	/*数组转字符串*/
	public static String listToString(List<String> list){
		// Puts a dash between items and none after the last, so [a, b, c] gives a-b-c and an empty
		// list gives an empty string.
		String result="";
		for(int i=0;i<list.size();i++){
			if(i+1==list.size()){
				result=result+list.get(i).toString();
			}else{
				result=result+list.get(i).toString()+"-";
			}
		}
		return result;
	}
}
