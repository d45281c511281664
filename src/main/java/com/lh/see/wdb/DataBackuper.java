/*
 * Backs up the word-library folder as one flat zip archive with a .wdbbackup suffix, and restores
 * the folder from such an archive. exportUserData zips every file in the folder that
 * WDBInstaller.getWDBdir names. inportUserData extracts through unZipFiles, where entryTarget
 * keeps each entry inside the extraction folder.
 */
package com.lh.see.wdb;

import android.content.Context;

import com.lh.see.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class DataBackuper {
	//---- 数据备份文件后缀名  
	public static final String EXT = ".wdbbackup" ;
	
	/**
	 * 备份到指定目录
	 * @param context
	 * @param dirPath 待备份到的目录路径
	 * @return 生成的备份文件的文件路径
	 */
	public static String exportUserData(Context context, String dirPath){
		Date date = new java.util.Date();
		String filePath = "";
		if (!dirPath.endsWith("/"))
			dirPath += "/";
		// getYear counts from 1900 and getMonth from 0, hence the offsets; fields are not
		// zero-padded, so minute 9 shows as 9分.
		filePath = dirPath + Util.getAppName() + "学习记录备份("
				+ (date.getYear() + 1900) + "年" + (date.getMonth() + 1) + "月" + date.getDate() + "日"
				+ date.getHours() + "时" + date.getMinutes() + "分"
				+ date.getSeconds() + "秒)" + EXT;
		
		String userdatapath = WDBInstaller.getWDBdir(context);
		// A missing data folder makes listFiles return null; the resulting NullPointerException is
		// caught inside zipFiles, so this method returns null rather than throwing.
		if (DataBackuper.zipFiles(new File(userdatapath).listFiles(), new File(filePath)))
			return filePath;
		
		return null;
	}
	
	/**
	 * 从指定路径导入备份数据
	 * @param context
	 * @param filePath 文件路径
	 * @return
	 */
	public static boolean inportUserData(Context context, String filePath){
		// The archive is extracted into a scratch folder beside the data folder first. Only a
		// complete extraction replaces the existing files, so a broken backup leaves them as they are.
		String userdatapath = WDBInstaller.getWDBdir(context);
		File scratch = new File(new File(userdatapath).getParentFile(), "wdbrestore");
		scratch.mkdir();
		// unZipFiles appends entry names straight to this path, hence the trailing slash.
		boolean r = DataBackuper.unZipFiles(new File(filePath), scratch.getPath() + "/");
		if (r){
			// Every existing file is deleted, whatever the archive holds, then the extracted ones
			// move in.
			File[] userdatas = new File(userdatapath).listFiles();
			for (File file : userdatas)
			{
				file.delete() ;
			}
			// getWDBdir ends in a slash, so plain concatenation lands each file inside the data
			// folder.
			for (File file : scratch.listFiles())
				file.renameTo(new File(userdatapath + file.getName()));
		}
		// Also runs when extraction failed, removing whatever a partial extraction left behind.
		if (scratch.isDirectory()){
			for (File file : scratch.listFiles())
				file.delete();
			scratch.delete();
		}
		return r;
	}

	private static boolean zipFiles(File[] files,File zipfile)
	{
		final int BUFFER= 1024;
		byte []buffer = new byte[BUFFER];
		ZipOutputStream out = null;
		FileInputStream fi = null;
		
		try {
			out = new ZipOutputStream(new FileOutputStream(zipfile));
			for(int i = 0; i < files.length; i++ ){
				// Entries store only the file name, so the archive is flat; opening a subfolder
				// here throws, and the whole call returns false.
				fi = new FileInputStream(files[i]);
				out.putNextEntry(new ZipEntry(files[i].getName()));
				int len;  
	            while((len = fi.read(buffer)) > 0)  
	                out.write(buffer,0,len);  
	            out.closeEntry();
	            fi.close();  
			}
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			Util.close(fi);
			Util.close(out);
		}	
	}
	
	private static boolean unZipFiles(File zipfile,String filepath)
	{		
		ZipFile zipFile = null;
		InputStream in = null;
		OutputStream fos = null;
		try {
			zipFile = new ZipFile(zipfile);
			Enumeration<?> emu  = zipFile.entries();//得到所有文件
			while(emu.hasMoreElements()){
				ZipEntry entry = (ZipEntry)emu.nextElement();
				String filename = entry.getName();
				in = zipFile.getInputStream(entry);			
				fos = new FileOutputStream(entryTarget(filepath, filename));    
				byte []buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) > 0 ){  
		            fos.write(buffer,0,len);  
		        }    
                in.close();  
                fos.close();  
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			Util.close(in);
			Util.close(fos);
			Util.close(zipFile);
		}
	}

	private static File entryTarget(String filepath, String filename) throws IOException
	{
		String base = new File(filepath).getCanonicalPath();
		File target = new File(filepath + filename);
		String targetPath = target.getCanonicalPath();
		// The base loses its trailing slash when canonicalized, so the separator is added back
		// before the prefix test. A name such as ../wdb/x resolves outside the base, and a sibling
		// path like wdbrestore2/x no longer passes as lying under wdbrestore. unZipFiles turns the
		// resulting IOException into false.
		if (!targetPath.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
			throw new IOException("Entry outside target dir: " + filename);
		return target;
	}
}
