/*
 * Same enlarged-picture page, except that delete removes the picture from Woyaobaoxiu_fragent's
 * list.
 */
package com.fenlenia.dgj.activity;

import com.fenlenia.dgj.fragment.Woyaobaoxiu_fragent;

/**
 * 报修单里的图片大图：删除按钮删掉第 "position" 张后关闭
 */
public class Imagefangda_addbaoxiu_dilage extends Imagefangda_ShanCu_dilage {

	@Override
	protected void delete(int position) {
		Woyaobaoxiu_fragent.removeImage(position);
	}
}
