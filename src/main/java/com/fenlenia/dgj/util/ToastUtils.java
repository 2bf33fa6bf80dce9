package com.fenlenia.dgj.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class ToastUtils {
	
	
    /**
     * Short-duration toast. The context must be able to show UI.
     */
    public static void showToast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The first argument is the log tag.
     */
    public static void Log_e(String Context,String msg){
    	Log.e(Context, msg);
    }
    
    public static void Log_i(String Context,String msg){
    	Log.i(Context, msg);
    }
    
    public static void system_out(String msg){
    	System.out.println(msg);
    }
    

}
