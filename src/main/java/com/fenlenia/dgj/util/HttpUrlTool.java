package com.fenlenia.dgj.util;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 表单POST请求
 */
public class HttpUrlTool {

	/** 以表单提交参数，返回值同MyHttpClient.executeRequest */
	public static String requestPost(List<NameValuePair> params, String url) {
		return MyHttpClient.executeRequest(url, params);
	}
}
