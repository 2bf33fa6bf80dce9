/*
 * Gives a stored message a primary key: a fresh random UUID string on every call.
 */
package com.fenlenia.dgj.util;

import java.util.UUID;

import com.fenlenia.dgj.entity.IMMessage;

/**
 * 消息主键
 */
public class UUIDPK {

	/** 为存入数据库的消息生成主键 */
	public static String getUUID(IMMessage message) {
		return UUID.randomUUID().toString();
	}
}
