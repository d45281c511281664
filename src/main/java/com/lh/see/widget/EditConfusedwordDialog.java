/*
 * Edits the list of easily confused words linked to one word id in WDB. The constructor loads the
 * base word and its confused-word ids and builds the list. After every bind or unbind, loadCW
 * refills mCWList from WDB, so the rows and the empty-text view follow what is stored. Words
 * arrive through the embedded WordPickerView or a row's delete button. Both open a three-button
 * MyAlertDialog that changes either the base word's links only or also those of its other confused
 * words.
 */
package com.lh.see.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lh.see.R;
import com.lh.see.SearchDialog;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.Word;

import java.util.ArrayList;
import java.util.List;

public class EditConfusedwordDialog extends Dialog
		implements View.OnClickListener, WordPickerView.OnWordPickedListener {

	private Context mctx;
	private ListView mlvcws;
	private WordPickerView mWordpickview;
	private Word mWord;
	private short mwid;
	private List<Word> mCWList = new ArrayList<Word>();
	private TextView mEmptyView;
	private Word mSelectedWord;
	
	/**
	 * Keeps a row's views in the row tag, so recycled rows skip the lookups.
	 */
	private class WordUtil{
		TextView word;
		TextView ps;
		TextView mean;
		Button btnDelete;
	}
	
	private class WordAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mCWList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if( convertView == null ){
				LayoutInflater inflater = LayoutInflater.from(mctx);

				convertView = inflater.inflate(R.layout.item_confusedword, null, false);
				
				WordUtil wu = new WordUtil();

				wu.word = (TextView)convertView.findViewById(R.id.icw_word);
				wu.ps = (TextView)convertView.findViewById(R.id.icw_ps);
				wu.mean = (TextView)convertView.findViewById(R.id.icw_mean);
				
				wu.btnDelete = (Button)convertView.findViewById(R.id.icw_btn_delete);
				// Every row's delete button shares the dialog's onClick, which tells rows apart by
				// the Word stored in the button's tag below.
				wu.btnDelete.setOnClickListener(EditConfusedwordDialog.this);
				
				convertView.setTag(wu);
			}
			
			WordUtil wu = (WordUtil)convertView.getTag();
			
			Word w = mCWList.get(position);
			
			wu.word.setText(w.word);
			// An empty phonetic still writes "", so a recycled row does not keep the previous
			// word's text.
			if( w.ps.length() != 0 ){
				wu.ps.setText(w.ps);
			}
			else{
				wu.ps.setText("");
			}
			// Drops '#' from the stored meaning and turns '&' into a space before display.
			wu.mean.setText(w.chsmean.replace("#", "").replace("&", " "));
			
			// Re-tagging on every bind keeps the button pointing at the word now shown, not the
			// word the row was first built for.
			wu.btnDelete.setTag(w);
			
			return convertView;
		}
	
	};
	
	public EditConfusedwordDialog(Context ctx, short wid){
		super(ctx);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mwid = wid;
		mWord = WDB.WDB_getWord(mwid);
		mctx = ctx;
		initUI();
		loadCW();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		initWindow();
	}
	
	public void initWindow(){
		
		Window dlgWindow = getWindow();
		WindowManager.LayoutParams lpl = dlgWindow.getAttributes();

		dlgWindow.setGravity(Gravity.CENTER);
		
		Display d = dlgWindow.getWindowManager().getDefaultDisplay();
		lpl.width = (int)(d.getWidth() * 0.9);
		lpl.height = (int)(d.getHeight() * 0.9);
		
		dlgWindow.setAttributes(lpl);
	}
	
	private void initUI(){
		setContentView(R.layout.dlg_editcw);

		mEmptyView = (TextView)findViewById(R.id.ecw_tx_empty);
		
		mlvcws = (ListView)findViewById(R.id.ecw_lw_cws);
		mlvcws.setAdapter(new WordAdapter());
		mlvcws.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Word cw = mCWList.get(position);
				
				SearchDialog.showSearchDialog(mctx, cw);
				
			}
		});
		
		
		mWordpickview = (WordPickerView)findViewById(R.id.ecw_newconfuse);
		mWordpickview.setOnWordPickedListener(this);
		
		findViewById(R.id.ecw_btn_cancel).setOnClickListener(this);
		findViewById(R.id.ecw_btn_search).setOnClickListener(this);
		
		((TextView)findViewById(R.id.ecw_tx_tipword)).setText(mWord.word+"的易混淆词");
	}
	
	
	private void loadCW(){
		
		short[] cw = WDB.Comment_getConfuseWords(mwid);
		
		mCWList.clear();
		
		// With no ids from WDB the method returns right after clearing, before the visibility
		// switch and notifyDataSetChanged run.
		if( cw == null )
			return;
		
		for(short id : cw){
			Word w = WDB.WDB_getWord(id);
			mCWList.add(w);
		}
		
		if( mCWList.size() != 0 ){
			mlvcws.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
		else{
			mlvcws.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		}
		
		((WordAdapter)mlvcws.getAdapter()).notifyDataSetChanged();
	}
	
	private void deleteCW(Word cw){
	
		// Looks up the id once from the word text, so the click handlers, which run later, all use
		// the same fixed id.
		final short targetwid = WDB.WDB_getWordId(cw.word);
		
		MyAlertDialog dlg = new MyAlertDialog(mctx);
		
		dlg.setTitle("提示");
		
		dlg.setMsg("点击'删除'，会删除"+mWord.word+"的易混淆词"+cw.word+
				"?\n点击'删除全部'按钮，会删除"+mWord.word+"和"+mWord.word+"的所有易混淆词的易混淆词中的"+cw.word);
		
		dlg.addAction("删除", new View.OnClickListener() {
	
			@Override	
			public void onClick(View v) {
				WDB.Comment_unbindConfuseWord(mwid, targetwid);
				loadCW();
			}
		});
		
		dlg.addAction("删除全部", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				WDB.Comment_unbindConfuseWord(mwid, targetwid);
				// Reloading first means the loop below walks the remaining confused words, which
				// no longer include the target, and unbinds the target from each of them.
				loadCW();
				
				for(Word i : mCWList){
					short id = WDB.WDB_getWordId(i.word);
					WDB.Comment_unbindConfuseWord(id, targetwid);
				}
			}
		});
		
		dlg.addAction("取消", new View.OnClickListener() {
			
			// An empty action still closes the alert, because MyAlertDialog dismisses itself after
			// every action.
			@Override
			public void onClick(View v) {

			}
		});
		
		dlg.show();
	}
	
	private void addCW(Word cw){

		// A null word shows an error alert, and nothing is bound.
		if( cw == null ){
			MyAlertDialog.showAlert(mctx, "错误！", "输入为空，或本词库不存在该单词，您可以把无法添加到易混淆词中的词添加到该单词的笔记中！");
			return;
		}
		
		final short targetwid = WDB.WDB_getWordId(cw.word);
		
		MyAlertDialog dlg = new MyAlertDialog(mctx);
		
		dlg.setTitle("提示");
		
		dlg.setMsg("点击'添加'，则只将"+cw.word+"添加到"+mWord.word+"的易混淆词中。\n"+
		"点击'添加全部'，则将"+cw.word+"添加到"+mWord.word+"和"+mWord.word+"的所有易混淆词的易混淆词中");
		
		dlg.addAction("添加", new View.OnClickListener() {

			@Override	
			public void onClick(View v) {

				WDB.Comment_bindConfuseWord(mwid, targetwid);
				
				loadCW();
			}
		});
		
		dlg.addAction("添加全部", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				WDB.Comment_bindConfuseWord(mwid, targetwid);
				
				// This loop runs before loadCW, so the target is bound only to words already in
				// the list, and never to itself when it is one of them.
				for(Word i : mCWList){
					short id = WDB.WDB_getWordId(i.word);
					if (id != targetwid)
						WDB.Comment_bindConfuseWord(id, targetwid);
				}
				
				loadCW();
			}
		});

		dlg.addAction("取消", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

			}
		});
		
		dlg.show();
	}

	@Override
	public void onClick(View v) {

		// Handles the search button, each row's delete button and cancel; any other id does
		// nothing.
		switch(v.getId()){
		case R.id.ecw_btn_search:
			SearchDialog.showSearchDialog(mctx);
			break;
		case R.id.icw_btn_delete:
			deleteCW((Word)v.getTag());
			break;
		case R.id.ecw_btn_cancel:
			dismiss();
			break;
		}
	}
	
	/**
	 * Each picked word opens the add prompt at once.
	 */
	@Override
	public void onWordPicked(Word w) {

		mSelectedWord = w;
		
		addCW(mSelectedWord);
		
	}
}
