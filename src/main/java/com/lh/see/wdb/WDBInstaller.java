/*
 * Builds the word-library path under the app's files directory, copies the bundled assets/wdb
 * files there once, and lists the .cou course files the folder holds. installWDB takes a file
 * named wdb in that folder as the sign of an earlier install. DataBackuper reuses getWDBdir for
 * both backup and restore.
 */
package com.lh.see.wdb;

import android.content.Context;

import com.lh.see.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WDBInstaller {
	
	public static String getWDBdir(Context ctx){
		String wdbdir = ctx.getFilesDir().getAbsolutePath() ;
		// The result always ends in a slash, so callers append bare names: a files dir F gives
		// F/wdb/.
		wdbdir += (wdbdir.endsWith("/")) ? "wdb" : "/wdb";
		wdbdir += "/";
		return wdbdir;
	}
	
	public static boolean isWDBinstalled(Context ctx){
		String wdbdir = getWDBdir(ctx) ;
		File wdb = new File(wdbdir + "wdb") ;
		return wdb.exists() ;
	}
	
	//---- 把 assets 中 wdb 文件夹下的文件复制到词库目录
	public static boolean installWDB(Context ctx){
		if (isWDBinstalled(ctx)) return true;
		
		String wdbdir = getWDBdir(ctx) ;
		File wdbdirfiled = new File(wdbdir) ;
		if (!wdbdirfiled.exists()){
			wdbdirfiled.mkdir() ;
		}
		
		InputStream ins = null ;
		OutputStream ous = null ;
		try {
			String [] files = ctx.getAssets().list("wdb") ;
			byte[] buf = new byte[1024] ;
			for (String filename : files){
				String filepath = wdbdir + filename ;
				ins = ctx.getAssets().open("wdb/" + filename) ;
				ous = new FileOutputStream(filepath) ;
				int len = 0 ;
				while ( (len = ins.read(buf)) > 0 ){
					ous.write(buf, 0, len) ;
				}
				ous.close() ;
				ins.close() ;
			}
		} catch (Exception e) {
			return false ;
		} finally {
			Util.close(ins) ;
			Util.close(ous) ;
		}
		return true;
	}
	
	//---- 在 filesDir + "wdb" 中获取所有的 Course 文件的文件名(不含路径)
	public static List<String> getCourseFiles(Context ctx)
	{
		List<String> files = new ArrayList<String>() ;
		String wdbdir = getWDBdir(ctx) ;
		File dir = new File(wdbdir) ;
		// list() gives null when the folder is missing, so the folder must already exist, for
		// example after installWDB has created it.
		String[] filenames = dir.list() ;
		for (String filename : filenames)
		{
			if (filename.endsWith(".cou"))
				files.add(filename) ;
		}
		// Plain String order compares chars one by one, so b10.cou sorts before b2.cou.
		Collections.sort(files) ;
		
		return files ;
	}

}
