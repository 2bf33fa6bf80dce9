package com.fenlenia.dgj.entity;

/**
 * 版本更新信息
 */
public class Update {
}
