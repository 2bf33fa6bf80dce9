package com.fenlenia.dgj.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
