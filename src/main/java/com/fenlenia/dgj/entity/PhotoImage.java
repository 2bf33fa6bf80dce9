/*
 * Holds one album image's path, fixed at construction and read-only afterward.
 */
package com.fenlenia.dgj.entity;

/**
 * 相册里的一张图片
 */
public class PhotoImage {
	private String imagePath;

	public PhotoImage(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}
}
