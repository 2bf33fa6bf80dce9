package com.fenlenia.dgj.util;

/**
 * Plain holder for one video file, read and written through its public fields.
 */
public class VideoEntity {
    /*文件名称*/
    public String title;
    /*文件路径*/
    public String filePath;
    /*文件大小*/
    public int size;
    /*文件时长*/
    public int duration;
    /*视频ID*/
    public int ID;

}
