/*
 * Keeps the paid flag and a device code in the private SharedPreferences file named Payment.
 * getDevCode asks the native library for a code once and stores it under DevID. active checks a
 * user code against that device code through WDB.DRM_check and records isPayed, which isPayed
 * reads back with false as the default.
 */
package com.lh.see.wdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class Payment {
	
	public static int MAX_TODAY_FREENEWNUM = 50;

	/**
	 * 判断该 App 是否已激活为付费版（读取本地记录）。
	 * 	
	 * @param ctx
	 * @return true：已激活
	 */
	public static boolean isPayed(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences("Payment", Context.MODE_PRIVATE);
		return sp.getBoolean("isPayed", false);
	}
	
	/**
	 * 
	 *  获取设备码，首次调用时生成并在本地记录
	 * @param ctx
	 * @return 设备码
	 */
	public static int getDevCode(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences("Payment", Context.MODE_PRIVATE);
		// -1 means no code is stored yet; a generated -1 would be saved but regenerated on the
		// next call.
		int devCode = sp.getInt("DevID", -1);
		if (devCode == -1)
		{
			devCode = WDB.DRM_gen_devcode();
		    Editor editor = sp.edit() ;
		    editor.putInt("DevID", devCode) ;
		    editor.commit() ;
		}
		return devCode;
	}
	
	/**
	 *  根据用户输入的激活码来进行验证，如果是付费版，能在本地记录。
	 * @param code 用户输入的激活码
	 * @param ctx
	 * @return true：该码是对应于本机的有效 activation 码。
	 *         false: activation 码不对。
	 */
	public static boolean active(int code, Context ctx){
		boolean isPayed = false;
		boolean isfreePaied = code == 116610;//免费激活码
		int devCode = getDevCode(ctx);
		isPayed = isfreePaied ? true : WDB.DRM_check(code, devCode);
		if (isPayed) {
			SharedPreferences sp = ctx.getSharedPreferences("Payment", Context.MODE_PRIVATE);
		    Editor editor = sp.edit() ;
		    editor.putBoolean("isPayed", true) ;
		    editor.commit() ;
		}
		
		return isPayed;
	}
}
