/*
 * Runs one study session screen. On creation it records how many words remain, then asks WDB for
 * the first word. Each answer button reports right or wrong to WDB and then either advances to the
 * next word or reveals the word's details. A static flag marks a session as in progress, so that
 * leaving the screen, confirming the Back dialog or saving state pauses it through WDB only while
 * the flag is set. When WDB returns -1 for the next word, the session is ended and control passes
 * to PreSubStudyDialog with the start date taken from the intent.
 */
package com.lh.see;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.lh.see.wdb.Speaker;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.WDBInstaller;
import com.lh.see.wdb.Word;
import com.lh.see.widget.MyAlertDialog;
import com.lh.see.widget.WordInfoView;

public class StudyActivity extends Activity implements OnClickListener {	
	/**
	 * The three states passed to updateUIState. The first hides the details and offers know and
	 * don't-know buttons. The second shows the details with right-meaning and wrong-meaning
	 * buttons. The third shows the details with only the next button.
	 */
	private static final int STATE_NEWWORD = 0;
	private static final int STATE_KNOW = 1;
	private static final int STATE_FINISH = 2;
	
	private TextView mTVWord, mTVWordps, mTVRemainnum, mTVWordInfoMask;
	private WordInfoView mWordInfoView;
	private Button mBtnKnowac, mBtnKnowwa, mBtnKnow, mBtnUnknow, mBtnNext;
	
	private Word mWord;
	private int mTotalNum;//总单词数
	private int mStartDate;//开始日期
	/**
	 * Static so that the static pause_when_appdown can read it without an instance; every path
	 * that pauses or ends the session clears it, so WDB is not paused again afterwards.
	 */
	private static boolean mDoingStudy = false;
	
	/**
	 * Passes the start date under the "StartDate" extra, which onCreate reads back with 0 as the
	 * default.
	 */
	public static void startActivity(Activity parentActivity, int startDate){
		Intent intent = new Intent();
		intent.setClass(parentActivity, StudyActivity.class);
		intent.putExtra("StartDate", startDate);
		parentActivity.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		// Captured before the first word is fetched, so setWord can compute progress as this total
		// minus the count WDB reports later.
		mTotalNum = WDB.Study_getCurrentRemainNum();
		mStartDate = getIntent().getIntExtra("StartDate", 0);
		mDoingStudy = true;//这是APP范围内唯一的正在学习的标志。这个变量表明APP需要挂起这个学习进度（退出时、锁屏、按了HOME时等）
		btn_next();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back opens the pause dialog, and it is consumed so the default
		// handling does not finish the activity; other keys and the key-up go to the default
		// dispatch.
		if(KeyEvent.KEYCODE_BACK== event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN){
			quit();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	protected void onDestroy() {
		// Pausing both here and in onSaveInstanceState covers leaving and backgrounding; the flag
		// check turns the second call into a no-op.
		pause_when_appdown();
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		pause_when_appdown();
	}
	/**
	 * Pauses only when a session is marked active, and clears the flag before calling WDB, so
	 * repeated calls pause once.
	 */
	public static void pause_when_appdown(){//app进入后台时调用
		if(mDoingStudy){
			mDoingStudy = false;
			WDB.Pause_pauseStudy();
		}
	}
	private void initUI(){
		setContentView(R.layout.act_study);
		findViewById(R.id.s_btn_cancel).setOnClickListener(this);
		findViewById(R.id.s_btn_search).setOnClickListener(this);
		findViewById(R.id.s_btn_know).setOnClickListener(this);
		findViewById(R.id.s_btn_know_ac).setOnClickListener(this);
		findViewById(R.id.s_btn_know_wa).setOnClickListener(this);
		findViewById(R.id.s_btn_next).setOnClickListener(this);
		findViewById(R.id.s_btn_speak).setOnClickListener(this);
		findViewById(R.id.s_btn_unknow).setOnClickListener(this);
		
		((TextView)findViewById(R.id.s_tx_current_cou)).setText(getDefaultCourseName());
		mTVWord = (TextView)findViewById(R.id.s_tx_word);
		mTVWordps = (TextView)findViewById(R.id.s_tx_ps);
		mTVRemainnum = (TextView)findViewById(R.id.s_tx_remain_num);
		mTVWordInfoMask = (TextView)findViewById(R.id.s_tx_wordinfo_mask);
		
		mBtnKnow = (Button)findViewById(R.id.s_btn_know);
		mBtnKnowac = (Button)findViewById(R.id.s_btn_know_ac);
		mBtnKnowwa = (Button)findViewById(R.id.s_btn_know_wa);
		mBtnNext = (Button)findViewById(R.id.s_btn_next);
		mBtnUnknow = (Button)findViewById(R.id.s_btn_unknow);
		
		mWordInfoView = (WordInfoView)findViewById(R.id.s_wordinfo);
	}
	private void setWord(Word word){
		mWord = word;
		mTVWord.setText(mWord.word);
		if(mWord.ps.length() > 0){
			mTVWordps.setText(mWord.ps);
		}else{
			mTVWordps.setText("");
		}
		// Example: a total of 20 with 15 still remaining shows "Progress:5/20".
		int co = mTotalNum - WDB.Study_getCurrentRemainNum();
		mTVRemainnum.setText("Progress:"+ co + "/" + mTotalNum);
		mWordInfoView.setWord(mWord);
		updateUIState(STATE_NEWWORD);
		// Each new word is spoken as soon as it is shown.
		btn_speak();
	}
	private void updateUIState(int state){//处理UI状态，只控制mWordInfoView、btnnext、btnknow三组之间的显示和隐藏。
		if(state == STATE_NEWWORD){
			mWordInfoView.setVisibility(View.INVISIBLE);
			mBtnKnowac.setVisibility(View.GONE);
			mBtnKnowwa.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			
			mTVWordInfoMask.setVisibility(View.VISIBLE);
			mBtnKnow.setVisibility(View.VISIBLE);
			mBtnUnknow.setVisibility(View.VISIBLE);
		}else if(state == STATE_KNOW){
			mWordInfoView.setVisibility(View.VISIBLE);
			mBtnKnowac.setVisibility(View.VISIBLE);
			mBtnKnowwa.setVisibility(View.VISIBLE);
			mBtnNext.setVisibility(View.GONE);
			
			mTVWordInfoMask.setVisibility(View.INVISIBLE);
			mBtnKnow.setVisibility(View.GONE);
			mBtnUnknow.setVisibility(View.GONE);
		}else if(state == STATE_FINISH){
			mWordInfoView.setVisibility(View.VISIBLE);
			mBtnKnowac.setVisibility(View.GONE);
			mBtnKnowwa.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.VISIBLE);
			
			mTVWordInfoMask.setVisibility(View.INVISIBLE);
			mBtnKnow.setVisibility(View.GONE);
			mBtnUnknow.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Only the pause action pauses WDB, clears the flag and finishes; cancel leaves the session
	 * running on the same word.
	 */
	private void quit(){
		MyAlertDialog ad = new MyAlertDialog(this);
		ad.setTitle("是否暂停？");
		ad.setMsg("暂停课程后您可在下次启动程序或打开准备学习面板时继续本次学习");
		ad.addAction("暂停学习", new OnClickListener() {
			@Override
			public void onClick(View v) {
				WDB.Pause_pauseStudy();
				// Cleared so the onDestroy that follows finish does not pause a second time.
				mDoingStudy = false;
				StudyActivity.this.finish();
			}
		});
		ad.addAction("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		ad.show();
	}
	/**
	 * Ends the session in WDB and clears the flag before handing the start date on, so onDestroy
	 * does not pause a finished session.
	 */
	private void finishStudy(){
		WDB.Study_end();
		mDoingStudy = false;
		PreSubStudyDialog.navigate_to_other_mode(StudyActivity.this, PreSubStudyDialog.WORK_MODE.WORK_MODE_STUDY, mStartDate);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.s_btn_cancel://取消按钮
			btn_quit();
			break;
		case R.id.s_btn_search://搜索按钮
			btn_search();
			break;
		case R.id.s_btn_speak://发音按钮
			btn_speak();
			break;
		case R.id.s_btn_unknow://不认识按钮
			btn_unknow();
			break;
		case R.id.s_btn_know://认识按钮
			btn_know();
			break;
		case R.id.s_btn_know_ac://了解其意按钮
			btn_knowac();
			break;
		case R.id.s_btn_know_wa://不了解其意按钮
			btn_knowwa();
			break;
		case R.id.s_btn_next://下一个
			btn_next();
			break;
		}
	}
	
	private void btn_quit(){
		quit();
	}
	private void btn_search(){
		SearchDialog.showSearchDialog(this);
	}
	private void btn_speak(){
		// Speaks the word currently held in mWord, which setWord sets.
		Speaker.getInstance().speak(mWord.word);
	}
	private void btn_next(){
		// WDB returns -1 when no word is left; any other value is a word id that is looked up and
		// shown.
		short next = WDB.Study_getNextWord();
		if(next == -1){
			finishStudy();
		}else{
			setWord(WDB.WDB_getWord(next));
		}
	}
	private void btn_know(){
		// Saying the word is known only reveals the details and asks whether the meaning was
		// right; nothing is recorded until btn_knowac or btn_knowwa runs.
		updateUIState(STATE_KNOW);
	}
	private void btn_knowac(){
		// A right answer is recorded and the next word is shown at once, skipping the
		// revealed-details state.
		WDB.Study_ansRight();
		btn_next();
	}
	private void btn_knowwa(){
		// A wrong meaning is handled the same as not knowing the word: it is recorded as wrong,
		// the details stay visible with only the next button, and the word is spoken again.
		WDB.Study_ansWrong();
		updateUIState(STATE_FINISH);
		btn_speak();
	}
	private void btn_unknow(){
		WDB.Study_ansWrong();
		updateUIState(STATE_FINISH);
		btn_speak();
	}
	private String getDefaultCourseName(){
		// Reads the default course file name from the "lh.see" preferences and asks WDB for the
		// description of the file at WDBInstaller's directory plus that name.
		SharedPreferences sp = this.getSharedPreferences("lh.see", MODE_PRIVATE);
		String file = sp.getString("DefaultCourseFileName", null);
		return WDB.Course_getDesc(WDBInstaller.getWDBdir(this)+file);
	}
}
