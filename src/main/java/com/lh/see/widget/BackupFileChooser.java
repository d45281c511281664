/*
 * Shows a near full-screen dialog listing the *.wdbbackup files found directly inside one
 * directory, and reports the file the user taps. The constructor builds the views and attaches the
 * adapter. onCreate then sizes the window and runs loadDir, which refills mfiles, the list the
 * adapter draws from. Tapping a row passes its absolute path to the listener and closes the
 * dialog. If no file is found, an alert appears whose button also closes the chooser.
 */
package com.lh.see.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lh.see.R;

import java.io.File;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

//备份文件选择器，用来选择恢复学习记录时选择的文件
//备份文件扩展名为*.wdbbackup

public class BackupFileChooser extends Dialog {

	public interface OnFileChosedListener{
		void onFileChosed(String path);
	};
	

	private OnFileChosedListener mListener;
	private Context mctx;
	private ListView mLVlist;
	private LinkedList<File> mfiles = new LinkedList<File>();
	
	private String mBackupDirPath;
	
	/**
	 * Keeps a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	class FileItemAdapterUtil{
		public ImageView ico;
		public TextView name;
		public TextView info;
	}
		
	
	private class FileItemAdapter extends BaseAdapter
	{
		
		@Override
		public int getCount() {
			return mfiles.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {

			FileItemAdapterUtil util;
			
			if(arg1 == null){
				
				LayoutInflater inflater = LayoutInflater.from(mctx);
				arg1 = inflater.inflate(R.layout.item_backupfile, arg2, false);
				
				ImageView ico = (ImageView)arg1.findViewById(R.id.if_iv_fileico);
				TextView name = (TextView)arg1.findViewById(R.id.if_tv_name);
				TextView info = (TextView)arg1.findViewById(R.id.if_tv_info);
				
				util = new FileItemAdapterUtil();
				util.ico = ico;
				util.name = name;
				util.info = info;
				
				// The icon is the same on every row, so it is set once when the row is inflated
				// and not again on reuse.
				util.ico.setImageResource(R.drawable.filetype_txt_selector);
				
				arg1.setTag(util);
			}
			else
				util = (FileItemAdapterUtil)arg1.getTag();
		
			File file = mfiles.get(arg0);
			
			util.name.setText(file.getName());
			util.info.setVisibility(View.VISIBLE);
			// Timestamp.toString turns the file's last-modified milliseconds into local time as
			// yyyy-mm-dd hh:mm:ss with fractional seconds.
			util.info.setText("修改时间:" + new Timestamp(file.lastModified()).toString());
			
			return arg1;
		}
	};
	
	
	public BackupFileChooser(Context ctx, String backupdir, OnFileChosedListener listener){
		super(ctx);
		setCancelable(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mctx = ctx;
		mBackupDirPath = backupdir;
		mListener = listener;
		initUI();
	}
	
	private void initUI(){
		setContentView(R.layout.dlg_backupfile_chooser);
		
		findViewById(R.id.fdc_btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		mLVlist = (ListView)findViewById(R.id.fdc_lv_filelist);
		mLVlist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mLVlist.setAdapter(new FileItemAdapter());
		mLVlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				onFileChosed(arg2);
			}
			
		});

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		initWindow();
		
		loadDir(mBackupDirPath);
	}
	
	public void initWindow(){
		
		Window dlgWindow = getWindow();
		WindowManager.LayoutParams lpl = dlgWindow.getAttributes();

		dlgWindow.setGravity(Gravity.CENTER);
		
		Display d = dlgWindow.getWindowManager().getDefaultDisplay();
		// Takes 95% of the default display each way, and the cast truncates; for example, a 1080
		// by 1920 display gives a 1026 by 1824 window.
		lpl.width = (int)(d.getWidth() * 0.95);
		lpl.height = (int)(d.getHeight() * 0.95);
		
		dlgWindow.setAttributes(lpl);
	}

	
	
	/**
	 * Closes the dialog when the back key is released and consumes the event; every other key
	 * event goes to the superclass.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		if( KeyEvent.KEYCODE_BACK == event.getKeyCode() &&
				KeyEvent.ACTION_UP == event.getAction() )
		{
			dismiss();
			return true;
		}
		else
			return super.dispatchKeyEvent(event);

	}
	private void onFileChosed(int pos){
		
		// Checks the index against the current list before reading it; an out-of-range position
		// shows a failure toast and leaves the dialog open.
		if( pos<0 || pos>=mfiles.size() ){
			Toast.makeText(mctx, "选择恢复文件失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		File file = mfiles.get(pos);
		
		mListener.onFileChosed(file.getAbsolutePath());
		
		dismiss();
	}
	
	private void loadDir(String path){
		
		File dir = new File(path);
		
		
		mfiles.clear();
		
		File[] files = dir.listFiles();
		
		// listFiles returns null when the path is not a readable directory; the list then stays
		// empty and the alert below is shown.
		if( files != null ){
			for (File f : files) {
				if( f.isFile() 
				&&	( f.getName() ).endsWith(".wdbbackup") ){
					
					mfiles.addLast(f);
				}
			}
			
			// Sorts rows with case-sensitive String.compareTo on names, so "B.wdbbackup" comes
			// before "a.wdbbackup".
			Collections.sort(mfiles, new Comparator<File>() {

				@Override
				public int compare(File f1, File f2) {
					
					return f1.getName().compareTo(f2.getName());
				}
			});
		}
		
		if( mfiles.size() == 0 ){
			
			MyAlertDialog dlg = new MyAlertDialog(mctx);
			dlg.setTitle("提示！");
			dlg.setMsg("未发现学习记录备份文件，若您备份过，请将备份文件放置在内存卡根目录下");
			
			dlg.addAction("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The alert closes itself after its action, so this also closes the chooser
					// behind it.
					BackupFileChooser.this.dismiss();
				}
			});
			dlg.show();
		}
		else{
			((BaseAdapter)mLVlist.getAdapter()).notifyDataSetChanged();
		}
	}
}
