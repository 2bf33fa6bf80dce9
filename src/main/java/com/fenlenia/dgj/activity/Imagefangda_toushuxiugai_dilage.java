/*
 * Same enlarged-picture page; here delete removes the picture through Tousuxiugai_activity.
 */
package com.fenlenia.dgj.activity;

/**
 * 修改投诉里的图片大图：删除按钮删掉第 "position" 张后关闭
 */
public class Imagefangda_toushuxiugai_dilage extends Imagefangda_ShanCu_dilage {

	@Override
	protected void delete(int position) {
		Tousuxiugai_activity.removeImage(position);
	}
}
