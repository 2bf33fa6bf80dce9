package com.fenlenia.dgj.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 全国省市数据：读取 assets/address.txt（每行“省,市,行政区划代码”，直辖市的市名与省名相同）
 */
public class GetAddressUtil {

	private final Map<String, List<String>> cities = new LinkedHashMap<String, List<String>>();
	private final Map<String, String> codes = new LinkedHashMap<String, String>();

	public GetAddressUtil(Context context) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open("address.txt"), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] item = line.trim().split(",");
					if (item.length < 3 || line.startsWith("#")) {
						continue;
					}
					if (!cities.containsKey(item[0])) {
						cities.put(item[0], new ArrayList<String>());
					}
					cities.get(item[0]).add(item[1]);
					codes.put(item[1], item[2]);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 全部省份 */
	public List<String> getProvinceList() {
		return new ArrayList<String>(cities.keySet());
	}

	/** 某省的城市 */
	public List<String> getCityList(String province) {
		List<String> list = cities.get(province);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/** 城市（或直辖市）的行政区划代码 */
	public String getCode(String city) {
		return codes.get(city);
	}
}
