/*
 * Static shortcuts for a short Toast, Android error and info logging, and printing to standard
 * output, so callers need not repeat the framework calls.
 */
package com.fenlenia.dgj.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class ToastUtils {
	
	
    public static void showToast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
    
    public static void Log_e(String tag,String msg){
    	Log.e(tag, msg);
    }
    
    public static void Log_i(String tag,String msg){
    	Log.i(tag, msg);
    }
    
    public static void system_out(String msg){
    	System.out.println(msg);
    }
    

}
