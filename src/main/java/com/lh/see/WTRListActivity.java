/*
 * Lists every word on the review list. loadwtrlist copies WDB's review entries into mwl, sorts
 * them by next review date, updates the header with the total and today's count, and refreshes the
 * adapter. The adapter builds each row from mwl and from the word WDB returns for the entry's id.
 * Tapping a row opens the search dialog for that word. The add button only explains how to add
 * words, then opens the search dialog and reloads the list when that dialog is dismissed.
 */
package com.lh.see;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lh.see.wdb.HisDate;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.WTRWord;
import com.lh.see.wdb.Word;
import com.lh.see.widget.MyAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WTRListActivity extends Activity {
	/**
	 * Backing list for the adapter; loadwtrlist refills it in place, so the adapter keeps reading
	 * the same instance.
	 */
	private List<WTRWord> mwl = new ArrayList<WTRWord>();
	private TextView mTVWTRNum;
	private ListView mLVList;
	private WTRListAdapter mAdapter;
	
	public static void startActivity(Activity faAct){
		Intent intent = new Intent(faAct, WTRListActivity.class);
		faAct.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}
	private void initUI(){
		setContentView(R.layout.act_wtrlist);
		mTVWTRNum = (TextView)findViewById(R.id.wl_tx_wtrnum);
		mLVList = (ListView)findViewById(R.id.wl_hlist);
		mAdapter = new WTRListAdapter();
		mLVList.setAdapter(mAdapter);
		findViewById(R.id.wl_btn_cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WTRListActivity.this.finish();
			}
		});
		findViewById(R.id.wl_btn_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnAdd();
			}
		});
		mLVList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mwl directly, as getView does, so a tapped row maps to the
				// same sorted entry it displays.
				SearchDialog.showSearchDialog(WTRListActivity.this, 
						WDB.WDB_getWord(mwl.get(position).wordid));
			}
		});
		loadwtrlist();
	}
	private void loadwtrlist(){
		WTRWord[] arr = WDB.WTR_getTotalWTRs();
		// Clearing first keeps repeated reloads from duplicating entries.
		mwl.clear();
		for(WTRWord item : arr){
			mwl.add(item);
		}
		// Sorts in ascending order, earliest first; for example, dates 12 and 10 compare as 2,
		// which places 10 before 12.
		Collections.sort(mwl, new Comparator<WTRWord>() {
			@Override
			public int compare(WTRWord lhs, WTRWord rhs) {
				return lhs.nextdate - rhs.nextdate;
			}
		});
		// The count due today comes from a separate WDB call, not from mwl.
		mTVWTRNum.setText("共有"+mwl.size()+"个，今日需复习"+WDB.WTR_getTodayWTRs().length+"个");
		mAdapter.notifyDataSetChanged();
	}
	private void onBtnAdd(){
		MyAlertDialog ad = new MyAlertDialog(this);
		ad.setTitle("提示");
		ad.setMsg("请在词典中搜索单词并点击左下角\"加入复习列表\"按钮添加单词到复习列表！");
		ad.addAction("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchDialog.showSearchDialog(WTRListActivity.this, 
						new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Reloading when the dialog is dismissed shows any word added from the
						// search dialog.
						loadwtrlist();
					}
				});
			}
		});
		ad.show();
	}
	/**
	 * Holds a row's views so that a recycled row skips the findViewById lookups.
	 */
	class WLCell {
		TextView word, remain, nexttime;
		TextView ps, chmean;
	}
	class WTRListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mwl.size();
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
			WLCell cell;
			View newconverview;
			// A null convertView means there is no recycled row, so one is inflated and its views
			// are cached in a WLCell stored as the tag; otherwise that tag is reused.
			if(convertView == null){
				cell = new WLCell();
				newconverview = LayoutInflater.from(WTRListActivity.this).inflate(R.layout.item_wtrword, null,
						false);
				cell.word = (TextView)newconverview.findViewById(R.id.iwl_word);
				cell.ps = (TextView)newconverview.findViewById(R.id.iwl_ps);
				cell.chmean = (TextView)newconverview.findViewById(R.id.iwl_mean);
				cell.remain = (TextView)newconverview.findViewById(R.id.iwl_remain);
				cell.nexttime = (TextView)newconverview.findViewById(R.id.iwl_nexttime);
				
				newconverview.setTag(cell);
			}else{
				newconverview = convertView;
				cell = (WLCell) convertView.getTag();
			}
			WTRWord wtr = mwl.get(position);
			Word w = WDB.WDB_getWord(wtr.wordid);
			cell.word.setText(w.word);
			cell.ps.setText(w.ps);
			// Every '#' is removed and every '&' becomes a space; for example, "a#b&c" shows as
			// "ab c".
			cell.chmean.setText(w.chsmean.replace("#", "").replace("&", " "));
			int today = WDB.Date_getTodayDate();
			HisDate nextdate;
			// An overdue entry shows today's date in place of its past date; for example, with
			// today at 100, a nextdate of 95 shows day 100, while 100 or later shows its own date.
			if(today > wtr.nextdate){
				nextdate = WDB.Date_date2ymd(today);
			}else{
				nextdate = WDB.Date_date2ymd(wtr.nextdate);
			}
			cell.nexttime.setText("下次复习日期："+nextdate.year+"-"+nextdate.month+"-"+nextdate.day);
			// life is shown as the number of reviews still needed.
			cell.remain.setText("还需复习："+wtr.life+"次");
			return newconverview;
		}
	}
}
