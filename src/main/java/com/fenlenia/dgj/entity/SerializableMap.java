/*
 * Wraps a HashMap so it can travel as one Serializable extra in a Bundle; the map's values must be
 * serializable too.
 */
package com.fenlenia.dgj.entity;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 可放入Bundle的HashMap
 */
public class SerializableMap implements Serializable {

	private static final long serialVersionUID = 1L;
	private HashMap<String, Object> map;

	public HashMap<String, Object> getMap() {
		return map;
	}

	public void setMap(HashMap<String, Object> map) {
		this.map = map;
	}
}
