/*
 * App-wide constants: the root folder name, the package name, and debug and logging switches that,
 * unlike ROOT_FOLDER_NAME, are not final.
 */
package com.lh.see.utils;

/*--------------------------------------------------
 * 常量和宏
 *--------------------------------------------------*/
public class ConstFlags {
	public final static String ROOT_FOLDER_NAME = "see/" ;
	public static String APP_NAME = "com.lh.see" ;
	
	public static boolean DEBUG = true ;
	public static boolean LOG_ON = true ;
	
	
}
