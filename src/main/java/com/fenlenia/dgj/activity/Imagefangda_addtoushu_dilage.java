/*
 * Same enlarged-picture page, except that delete removes the picture from WYtousu_fragment's list.
 */
package com.fenlenia.dgj.activity;

import com.fenlenia.dgj.fragment.WYtousu_fragment;

/**
 * 投诉单里的图片大图：删除按钮删掉第 "position" 张后关闭
 */
public class Imagefangda_addtoushu_dilage extends Imagefangda_ShanCu_dilage {

	@Override
	protected void delete(int position) {
		WYtousu_fragment.removeImage(position);
	}
}
