/*
 * Runs the example-sentence review screen: each round takes the next sentence and its word from
 * WDB, hides the translation and word details behind a mask, and moves through three visible
 * states as the learner answers. The flow is btn_next, then know or unknow, then right or wrong,
 * then next again; a right answer jumps straight to the next sentence. The static mDoingSent flag
 * is shared with the lifecycle hooks and the quit dialog, so the session is paused in WDB at most
 * once per start. When WDB reports no current word, the session is ended and control passes to
 * PreSubStudyDialog.
 */
package com.lh.see;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lh.see.wdb.Speaker;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.Word;
import com.lh.see.widget.MyAlertDialog;

public class SentActivity extends Activity implements View.OnClickListener{
	private TextView mTVSent;
	private TextView mTVSentMean;	
	private TextView mTVWord;
	private TextView mTVWordps;
	private TextView mTVWordMean;
	private TextView mTVProgress;
	private TextView mTVMask;
	private ImageButton mBtnSpeak;
	private Button mBtnKnow;
	private Button mBtnKnowac;
	private Button mBtnKnowwa;
	private Button mBtnNext;
	private Button mBtnUnknow;
	private Button mBtnDetail;

	private String mSent;
	private Word mWord;
	private int mTotalNum;
	/**
	 * The value is always one of the STATE_ constants below and is applied to the views only when
	 * updateUIVisibleState runs.
	 */
	private int mVisibleState;	/* 0 choose know/unknow  1 choose right answer/wrong answer  2 answer shown, go to next */
	private int mDate;

	private static final int STATE_NEWSENTENCE = 0;
	private static final int STATE_KNOW = 1;
	private static final int STATE_FINISH = 2;
	/**
	 * Static, so pause_when_appdown can read it without an instance; set when the screen starts
	 * and cleared once the session is paused or ended.
	 */
	private static boolean mDoingSent = false;
	
	/**
	 * Passes the date through the "DATE" extra; onCreate reads it with 0 as the default, and it is
	 * handed on when the session finishes.
	 */
	public static void startActivity(Activity act, int date)
	{
		Intent intent = new Intent();
		intent.putExtra("DATE", date);
		intent.setClass(act, SentActivity.class);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDate = getIntent().getIntExtra("DATE", 0);
		// Taken once at start as the baseline for the progress counter; setSent subtracts the
		// current remaining count from it.
		mTotalNum = WDB.Sent_getRemainNum();
		mDoingSent = true;
		initUI();
		// initUI must run first, because btn_next fills the views it looks up.
		btn_next();
	}	

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down event is handled, so one press opens one dialog, and returning true
		// stops the default back handling from closing the screen without asking.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			quit();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	protected void onDestroy()
	{
		pause_when_appdown();
		super.onDestroy();
	}
	
	/**
	 * Pausing here as well as in onDestroy covers the app being backgrounded; the flag check
	 * inside keeps the second call from pausing again.
	 */
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		pause_when_appdown();
	}	
	
	/**
	 * Public and static, so code outside the activity can pause an active session; it does nothing
	 * unless a session is marked active.
	 */
	public static void pause_when_appdown()
	{
		if(mDoingSent)
		{
			mDoingSent = false;
			WDB.Pause_pauseSent();
		}
	}	

	private void initUI() {
		setContentView(R.layout.act_sentence);
		
		findViewById(R.id.sent_btn_cancel).setOnClickListener(this);
		findViewById(R.id.sent_btn_search).setOnClickListener(this);
		findViewById(R.id.sent_btn_know).setOnClickListener(this);
		findViewById(R.id.sent_btn_know_ac).setOnClickListener(this);
		findViewById(R.id.sent_btn_know_wa).setOnClickListener(this);
		findViewById(R.id.sent_btn_next).setOnClickListener(this);
		findViewById(R.id.sent_btn_speak).setOnClickListener(this);
		findViewById(R.id.sent_btn_unknow).setOnClickListener(this);
		findViewById(R.id.sent_btn_detail).setOnClickListener(this);
		
		mTVSent = (TextView)findViewById(R.id.sent_tx_sent);
		mTVSentMean = (TextView)findViewById(R.id.sent_tx_mean);
		mTVWord = (TextView)findViewById(R.id.sent_tx_w_word);
		mTVWordps = (TextView)findViewById(R.id.sent_tx_w_ps);
		mTVWordMean = (TextView)findViewById(R.id.sent_tx_w_mean);
		mTVProgress = (TextView)findViewById(R.id.sent_tx_progress);
		mTVMask = (TextView)findViewById(R.id.sent_mask);

		mBtnSpeak = (ImageButton)findViewById(R.id.sent_btn_speak);
		mBtnKnow = (Button)findViewById(R.id.sent_btn_know);
		mBtnKnowac = (Button)findViewById(R.id.sent_btn_know_ac);
		mBtnKnowwa = (Button)findViewById(R.id.sent_btn_know_wa);
		mBtnNext = (Button)findViewById(R.id.sent_btn_next);
		mBtnUnknow = (Button)findViewById(R.id.sent_btn_unknow);
		mBtnDetail = (Button)findViewById(R.id.sent_btn_detail);
	}

	/**
	 * Maps the state onto the views. NEWSENTENCE masks the answer and offers know/unknow, KNOW
	 * reveals it with right/wrong, and FINISH reveals it with only next.
	 */
	private void updateUIVisibleState()
	{
		if (mVisibleState == STATE_NEWSENTENCE)
		{
			mTVSentMean.setVisibility(View.INVISIBLE);
			mTVWord.setVisibility(View.INVISIBLE);
			mTVWordps.setVisibility(View.INVISIBLE);
			mTVWordMean.setVisibility(View.INVISIBLE);
			mBtnDetail.setVisibility(View.INVISIBLE);
			mTVMask.setVisibility(View.VISIBLE);
			mBtnKnowac.setVisibility(View.GONE);
			mBtnKnowwa.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			mBtnKnow.setVisibility(View.VISIBLE);
			mBtnUnknow.setVisibility(View.VISIBLE);
		}
		else if (mVisibleState == STATE_KNOW)
		{
			mTVSentMean.setVisibility(View.VISIBLE);
			mTVWord.setVisibility(View.VISIBLE);
			mTVWordps.setVisibility(View.VISIBLE);
			mTVWordMean.setVisibility(View.VISIBLE);
			mBtnDetail.setVisibility(View.VISIBLE);
			mTVMask.setVisibility(View.GONE);
			mBtnKnowac.setVisibility(View.VISIBLE);
			mBtnKnowwa.setVisibility(View.VISIBLE);
			mBtnNext.setVisibility(View.GONE);
			mBtnKnow.setVisibility(View.GONE);
			mBtnUnknow.setVisibility(View.GONE);
		}
		else if (mVisibleState == STATE_FINISH)
		{
			mTVSentMean.setVisibility(View.VISIBLE);
			mTVWord.setVisibility(View.VISIBLE);
			mTVWordps.setVisibility(View.VISIBLE);
			mTVWordMean.setVisibility(View.VISIBLE);
			mBtnDetail.setVisibility(View.VISIBLE);
			mTVMask.setVisibility(View.GONE);
			mBtnKnowac.setVisibility(View.GONE);
			mBtnKnowwa.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.VISIBLE);
			mBtnKnow.setVisibility(View.GONE);
			mBtnUnknow.setVisibility(View.GONE);
		}	
	}
	
	private void setWord(Word word)
	{
		mWord = word;
		mTVWord.setText(mWord.word);
		mTVWordps.setText(mWord.ps);
		// Removes each "#" and turns each "&" into a space, so "a#b&c" is shown as "ab c".
		mTVWordMean.setText(mWord.chsmean.replace("#","").replace("&"," "));
		
		// Reads the word aloud each time a new sentence is loaded.
		btn_speak();
	}
	
	private void setSent(String sent)
	{
		mSent = sent;
		
		// Example: "text#mean" splits into two parts, giving the text and the translation.
		// "x#text#mean" splits into three, and the first part is dropped. Any other count shows
		// the whole string with "#" and "&" removed and no translation.
		String []sents = sent.split("#");
		String text="";
		String chsmean="";
		if(sents.length == 2)
		{
			text = sents[0];
			chsmean = sents[1];
		}
		else if(sents.length == 3)
		{
			text = sents[1];
			chsmean = sents[2];
		}
		else
		{
			text = sent.replace("#","").replace("&","");
		}

		mTVSent.setText(text);
		mTVSentMean.setText(chsmean);
		
		// For example, 20 at start with 15 remaining shows "Progress: 5/20".
		int pro = mTotalNum - WDB.Sent_getRemainNum();
		mTVProgress.setText("Progress: " + pro + "/" + mTotalNum);
	}
	
	private void quit()
	{
		MyAlertDialog dialog = new MyAlertDialog(this);
		dialog.setTitle("是否暂停？");
		dialog.setMsg("暂停课程后您可在下次启动程序或打开准备学习面板时继续本次学习,也或者在学习记录界面选择相应的日期继续例句学习");
		// The flag is cleared together with the pause so the later onDestroy call does not pause
		// again.
		dialog.addAction("暂停学习", new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				WDB.Pause_pauseSent();
				mDoingSent = false;
				finish();
			}
		});
		// This action's listener is empty, so choosing it only closes the dialog and the session
		// continues.
		dialog.addAction("取消", new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
			}
		});
		dialog.show();
	}
	
	private void finishStudy()
	{
		// Clearing the flag after ending keeps onDestroy from also sending a pause for a session
		// that is already finished.
		WDB.Sent_end();
		mDoingSent = false;
		PreSubStudyDialog.navigate_to_other_mode(this, PreSubStudyDialog.WORK_MODE.WORK_MODE_SENT, mDate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sent_btn_cancel:
			btn_quit();
			break;
		case R.id.sent_btn_detail:
			btn_detail();
			break;
		case R.id.sent_btn_know:
			btn_know();
			break;
		case R.id.sent_btn_know_ac:
			btn_knowac();
			break;
		case R.id.sent_btn_know_wa:
			btn_knowwa();
			break;
		case R.id.sent_btn_next:
			btn_next();
			break;
		case R.id.sent_btn_search:
			btn_search();
			break;
		case R.id.sent_btn_speak:
			btn_speak();
			break;
		case R.id.sent_btn_unknow:
			btn_unknow();
			break;
		default:
			break;
		}
	}	

	private void btn_quit()
	{
		quit();
	}
	
	private void btn_search()
	{
		SearchDialog.showSearchDialog(this);
	}

	private void btn_speak()
	{
		Speaker.getInstance().speak(mWord.word);
	}	
	
	private void btn_next()
	{
		// The sentence is fetched before the end check; a word ID of -1 means nothing is left, and
		// the fetched sentence is then ignored.
		String sent = WDB.Sent_nextSent();
		short wordid = WDB.Sent_getCurWordID();

		if(wordid == -1)
		{
			finishStudy();
			return;
		}
		
		setSent(sent);
		Word word = WDB.WDB_getWord(wordid);
		setWord(word);
		
		mVisibleState = STATE_NEWSENTENCE;
		updateUIVisibleState();
	}
	
	private void btn_know()
	{
		btn_speak();
		mVisibleState = STATE_KNOW;
		updateUIVisibleState();
	}
	
	private void btn_knowac()
	{
		// Records the answer and moves to the next sentence right away, with no FINISH screen in
		// between.
		WDB.Sent_ansRight();
		btn_next();
	}
	
	private void btn_knowwa()
	{
		// A wrong answer stays on the revealed sentence and waits for next, unlike the right
		// answer.
		WDB.Sent_ansWrong();
		mVisibleState = STATE_FINISH;
		updateUIVisibleState();
	}
	
	private void btn_unknow()
	{
		// Unlike btn_know, this records a wrong answer immediately and skips the self-check step.
		btn_speak();
		WDB.Sent_ansWrong();
		mVisibleState = STATE_FINISH;
		updateUIVisibleState();
	}

	private void btn_detail()
	{
		SearchDialog.showSearchDialog(this, mWord);
	}
}
