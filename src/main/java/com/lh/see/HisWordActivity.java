/*
 * Shows every word studied on one date, which the caller passes as an int in the "date" extra.
 * loadData copies that date's HisWord records from WDB into mhwl and fills the header with the
 * date and the day's counts. It then notifies the adapter, which reads mhwl and looks up each Word
 * by id for its row. Tapping a row opens SearchDialog for that word.
 */
package com.lh.see;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lh.see.wdb.HisDate;
import com.lh.see.wdb.HisWord;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.Word;

import java.util.ArrayList;
import java.util.List;

public class HisWordActivity extends Activity implements View.OnClickListener {

	private TextView mTXDate;
	private TextView mTXWordStatus;
	private ListView mLVWordList;

	private static final String EXTRADATA_DATE = "date";
	/**
	 * Zero means no date; callers pass a nonzero WDB date through startActivity.
	 */
	private int mDate=0;
	private HistWordAdapter mAdapter;
	private List<HisWord> mhwl=new ArrayList<HisWord>();
	public static void startActivity(Activity a, int date) {
		Intent it = new Intent(a, HisWordActivity.class);
		it.putExtra(EXTRADATA_DATE, date);
		a.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra reads as 0, which is taken as no date and closes the screen.
		mDate = getIntent().getIntExtra(EXTRADATA_DATE, 0);
		if(mDate==0)
			finish() ;
		initUI();
		loadData() ;
	}
	
	private void initUI()
	{
		setContentView(R.layout.act_hisword) ;
		mTXDate = (TextView) findViewById(R.id.hw_tx_date);
		mTXWordStatus = (TextView) findViewById(R.id.hw_tx_status);
		mLVWordList = (ListView) findViewById(R.id.hw_lv_hwlist);
		findViewById(R.id.hw_btn_cancel).setOnClickListener(this) ;

		mAdapter=new HistWordAdapter();
		mLVWordList.setAdapter(mAdapter);
		mLVWordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Looks up the full Word for the tapped record's id and opens the search dialog on
				// it.
				SearchDialog.showSearchDialog(HisWordActivity.this, WDB.WDB_getWord(mhwl.get(position).wordid));
				mLVWordList.setSelected(false) ;
			}
		});
		mLVWordList.setSelected(false) ;
	}
	
	private void loadData()
	{
		// Clearing first keeps a repeated loadData from duplicating rows.
		mhwl.clear() ;
		HisWord[] hwl=WDB.History_getHisWordByDate(mDate) ;
		// The new and review counts come from HistoryActivity's summary for the same date, while
		// the total comes from hwl.length.
		HistoryActivity.StudyHistory sth=HistoryActivity.getStudyHistoryByDate(mDate) ;
		for(HisWord hw:hwl)
		{
			mhwl.add(hw) ;
		}
		// Converts the stored int date to year, month and day; the parts are joined without zero
		// padding.
		HisDate hisd=WDB.Date_date2ymd(mDate) ;
		mTXDate.setText(hisd.year+"-"+hisd.month+"-"+hisd.day) ;
		mTXWordStatus.setText("该日共背:"+hwl.length+"  新词:"+sth.newNum+"  复习:"+sth.wtrNum);
		mAdapter.notifyDataSetChanged() ;
	}

	private class HistWordAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return mhwl.size();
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
			View v=convertView ;
			HWCell hc ;
			if(v==null){
				hc=new HWCell();
				v=LayoutInflater.from(HisWordActivity.this).inflate(R.layout.item_hist_word, null,false) ;
				hc.word=(TextView)v.findViewById(R.id.ihw_word);
				hc.ps=(TextView)v.findViewById(R.id.ihw_ps);
				hc.chmean=(TextView)v.findViewById(R.id.ihw_mean);
				hc.label=(TextView)v.findViewById(R.id.ihw_label);
				v.setTag(hc);
			}
			else 
				hc=(HWCell)v.getTag();
			
			HisWord hw=mhwl.get(position);
			// Fetches the Word from WDB on every getView call.
			Word w=WDB.WDB_getWord(hw.wordid);
			hc.word.setText(w.word);
			hc.ps.setText(w.ps);
			// Removes '#' and turns '&' into a space; for example, "n.&v.#" shows as "n. v.".
			hc.chmean.setText(w.chsmean.replace("#", "").replace("&", " "));
			// A new, familiar word gets a black "new" label, a new unfamiliar word gets a red
			// label, and any non-new word gets a red "review" label.
			if(hw.isnew)
			{			
				if(hw.isfami){
					hc.label.setText("新词");
					hc.label.setTextColor(Color.rgb(0, 0, 0));
				}
				else
				{
					hc.label.setText("新词不熟");
					hc.label.setTextColor(Color.rgb(255, 0, 0));
				}
			}
			else 
			{
				hc.label.setText("复习");
				hc.label.setTextColor(Color.rgb(255, 0, 0));
			}
			return v;
		}
		
	}
	
	/**
	 * Row view holder, stored in the row's tag so recycled rows skip findViewById.
	 */
	class HWCell
	{
		TextView word ;
		TextView ps;
		TextView chmean ;
		TextView label;
	}
	
	@Override
	public void onClick(View v) {
		// Only the cancel button is registered with this listener, and it closes the screen.
		switch(v.getId())
		{
		case R.id.hw_btn_cancel:
			finish() ;
			break;
		}
	}

}
