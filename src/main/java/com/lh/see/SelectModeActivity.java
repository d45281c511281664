/*
 * Runs a multiple-choice word quiz over the words that WDB's Select session supplies. onCreate
 * records how many words remain and calls onBtnNext, which fetches the next word id. setWord shows
 * the question and builds four options: the correct one at a random position and three random
 * course words. A right pick records the result and advances. A wrong pick or "don't know"
 * vibrates only for a wrong pick, records a wrong answer and reveals the word. An id of -1 ends
 * the session and hands control to PreSubStudyDialog. The static mDoingSelect flag marks an active
 * session, so the lifecycle hooks pause it only while it is still running.
 */
package com.lh.see;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lh.see.wdb.Speaker;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.Word;
import com.lh.see.widget.MyAlertDialog;
import com.lh.see.widget.WordInfoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SelectModeActivity extends Activity implements View.OnClickListener
{
	/**
	 * Date taken from the launch intent and passed on when the session finishes.
	 */
	private int mDate = 0;
	private TextView mTVWord;
	private TextView mTVPs;
	private TextView mTVProgress;
	private TextView mTVQuest;
	private WordInfoView mWordinfo;
	private RelativeLayout mAnsPanel;
	private ListView mLVAnsList;
        private ImageButton mBtnSpeak;
	/**
	 * One reused object whose word and mode are overwritten for every question.
	 */
	private SelectWord mWord = new SelectWord();
	/**
	 * Remaining count captured at start; progress is this minus the current remaining count.
	 */
	private int mTotalNum = 0;
	/**
	 * Rebuilt with four entries per question; the adapter and the click handler both read it by
	 * position.
	 */
	private List<SelectWord> mAnsOptions = new ArrayList<SelectWord>();
	private SelectWordAdapter mAdapter = new SelectWordAdapter();
        private Vibrator mVibrator = null;
	/**
	 * Static so the static pause_when_appdown can read it; set in onCreate and cleared when the
	 * session is paused or ended.
	 */
	private static boolean mDoingSelect = false;

	private Random rand = new Random();

	/**
	 * The date travels in the intent under the "DATE" key.
	 */
	public static void startActivity(Activity act,int date)
	{
		Intent it = new Intent();
		it.putExtra("DATE", date);
		it.setClass(act, SelectModeActivity.class);
		act.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//get the date from launch intent
		Intent intent = getIntent();
		mDate = intent.getIntExtra("DATE",0);
		mDoingSelect = true;

		// Captured before the first word is fetched, so it serves as the baseline for the progress
		// display.
		mTotalNum = WDB.Select_getRemainNum();
		initUI();

		onBtnNext();
	}

	private void initUI()
	{
		setContentView(R.layout.act_selectmode);
		mTVWord = (TextView) findViewById(R.id.sm_tv_word);
		mTVPs = (TextView) findViewById(R.id.sm_tv_ps);
		mTVProgress = (TextView) findViewById(R.id.sm_tv_progress);
		mTVQuest = (TextView) findViewById(R.id.sm_tv_quest);
		mWordinfo = (WordInfoView) findViewById(R.id.sm_wordinfo);
		mAnsPanel = (RelativeLayout) findViewById(R.id.sm_anspanel);
		mLVAnsList = (ListView) findViewById(R.id.sm_lv_ans);
                mBtnSpeak = (ImageButton) findViewById(R.id.sm_btn_speak);
		mLVAnsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id)
			{
				  // Compares by reference: the correct option was given the very Word object held
				  // in mWord.w.
				  SelectWord ans = mAnsOptions.get(position);
				  if(ans.w == mWord.w){
					//Right
					WDB.Select_ansRight();
					onBtnNext();
				  }
				  else
				  {
                                    //Wrong
				    play_wrong_sound();
				    // A wrong pick records the wrong answer and reveals the word instead of
				    // advancing.
				    onBtnDontKnow();
				  }
				  // Focus, selection and choices are cleared so the tapped row's highlight does
				  // not carry over to the next question's rows.
				  view.clearFocus();
                                  mLVAnsList.clearFocus();
                                  mLVAnsList.setSelected(false);
				  mLVAnsList.clearChoices();
				  parent.clearFocus();
                                  parent.setSelected(false);
			}
		});
		mAdapter = new SelectWordAdapter();
		mLVAnsList.setAdapter(mAdapter);
		mLVAnsList.setSelected(false);

                //Set Button Click Listener
                findViewById(R.id.sm_btn_speak).setOnClickListener(this);
                findViewById(R.id.sm_btn_next).setOnClickListener(this);
                findViewById(R.id.sm_btn_quit).setOnClickListener(this);
                findViewById(R.id.sm_btn_search).setOnClickListener(this);
                findViewById(R.id.sm_btn_unknow).setOnClickListener(this);
        }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Reacts only to ACTION_DOWN, so one press opens one dialog, and returns true so back does
		// not close the activity directly.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()
		    && event.getAction() == KeyEvent.ACTION_DOWN)
		{
                        quit();
			return true;
		}
		else
        {
            return super.dispatchKeyEvent(event);
        }
	}

	/**
	 * Fills the question views and progress; with 20 total and 15 remaining the label reads
	 * "Progress:  5/20". notAnsweredUI runs after the phonetic branch, so the word and phonetic
	 * stay hidden until a wrong answer reveals them.
	 */
	private void setWord(Word w, SelectMode mode)
	{
		mWord.w = w;
		mWord.mode = mode;
		mTVWord.setText(w.word);
		if (w.ps.length() > 0)
		{
			mTVPs.setText(w.ps);
			mTVPs.setVisibility(View.VISIBLE);
		}
		else
			mTVPs.setVisibility(View.INVISIBLE);

		mWordinfo.setWord(w);
		int fin = mTotalNum - WDB.Select_getRemainNum();
		mTVProgress.setText("Progress:  " + fin + "/" + mTotalNum);
		setupAnsPanel();
		notAnsweredUI();

		// English-word questions are also read aloud as soon as they appear.
		if (mode == SelectMode.EN_WORD)
			onBtnSpeak();
	}

    //setup right answer ui.用于没有选择错误答案
    private void notAnsweredUI()
    {
        mAnsPanel.setVisibility(View.VISIBLE);
        mTVWord.setVisibility(View.INVISIBLE);
        mTVPs.setVisibility(View.INVISIBLE);
    }

    // 选择错误答案的UI
    private void AnsWrongUI()
    {
        mAnsPanel.setVisibility(View.INVISIBLE);
        mTVWord.setVisibility(View.VISIBLE);
        mTVPs.setVisibility(View.VISIBLE);
        mBtnSpeak.setEnabled(true);
    }

    /**
     * For EN_WORD the label is the word itself. For CHS_MEAN, chsmean is split on '&'. An entry
     * that splits on '#' into exactly two parts keeps the part after '#'. Other entries containing
     * '#' have every '#' removed. Each entry is followed by "; ". For example, "n.#fish&v.#catch"
     * gives "fish; catch; ".
     */
    public String getOptionLabel(SelectWord option)
    {
        String s = "";
        if (option.mode == SelectMode.EN_WORD)
        {
            s = option.w.word;
        }
        else if (option.mode == SelectMode.CHS_MEAN)
        {
            String[] jies = option.w.chsmean.split("&");
            for (String jie : jies)
            {
                if (jie.contains("#"))
                {
                    String[] texts = jie.split("#");
                    if (texts.length == 2){
                        s += texts[1] + "; ";
                    }
                    else
                    {
                        s += (jie.replace("#", "") + "; ");
                    }
                }
                else
                {
                    s += (jie + "; ");
                }
            }
        }
        return s;
    }

	/**
	 * The question uses the word's own mode and every option uses the opposite one; speaking is
	 * enabled only when the English word is the question.
	 */
	private void setupAnsPanel()
	{
		mTVQuest.setText(getOptionLabel(mWord));
		mAnsOptions.clear();

		//首先随机选择1个单词作为答案位置
		int pos = rand.nextInt(4);
		SelectMode mode = SelectMode.EN_WORD;
		if (mWord.mode == SelectMode.EN_WORD)
		{
			mode = SelectMode.CHS_MEAN;
			mBtnSpeak.setEnabled(true);
		}
		else
			mBtnSpeak.setEnabled(false);

		for (int i = 0; i < 4; i++)
		{
			if (i == pos)
			{
				SelectWord sw = new SelectWord();
				sw.w = mWord.w;
				sw.mode = mode;
				mAnsOptions.add(sw);
			}
			else
			{
				SelectWord sw = new SelectWord();
				// Each other slot gets a word chosen by WDB.Course_randomReadWord.
				sw.w = WDB.WDB_getWord(WDB.Course_randomReadWord());
				sw.mode = mode;
				mAnsOptions.add(sw);
			}
		}

		mAdapter.notifyDataSetChanged();
		mLVAnsList.setSelected(false);
		mLVAnsList.clearFocus();
		mLVAnsList.clearChoices();
	}

	private void onBtnNext()
	{
		// An id of -1 means no words remain and ends the session.
		short id = WDB.Select_nextWord();
		if (id == -1)
		{
			finishStudy();
		}
		else
		{
			mWord.w = WDB.WDB_getWord(id);
			// True means the English word is the question and the options are Chinese meanings.
			if (WDB.Select_getCurWordMode())
				mWord.mode = SelectMode.EN_WORD;
			else
				mWord.mode = SelectMode.CHS_MEAN;

			setWord(mWord.w, mWord.mode);
		}
	}

	private void onBtnSpeak()
	{
		Speaker.getInstance().speak(mWord.w.word);
	}

	private void onBtnDontKnow()
	{
		WDB.Select_ansWrong();
                AnsWrongUI();
	}

	private void onBtnSearch()
	{
            SearchDialog.showSearchDialog(this);
	}

        /**
         * The vibrator is fetched on the first wrong answer and reused; each wrong answer vibrates
         * for 500 ms.
         */
        private void play_wrong_sound()
        {
            if (null == mVibrator)
            {
                mVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
            }
            mVibrator.vibrate(500);
        }

	@Override
	protected void onDestroy()
	{
            pause_when_appdown();
            super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle state)
	{
            super.onSaveInstanceState(state);
            // Pausing also here covers the system tearing the activity down; the flag check inside
            // keeps a later onDestroy from pausing again.
            pause_when_appdown();
	}

	public static void pause_when_appdown()
	{
		if (mDoingSelect)
		{
			mDoingSelect = false;
			WDB.Pause_pauseSelect();
		}
	}

        /**
         * Confirming pauses the session, clears the flag and closes the activity; cancel passes
         * this activity as the listener, whose onClick falls to default for ids it does not list.
         */
        private void quit()
        {
            MyAlertDialog dia = new MyAlertDialog(this);
            dia.setTitle("是否暂停？");
            dia.setMsg("暂停课程后您可在下次启动程序或打开准备学习面板时继续本次学习,也或者在学习记录界面选择相应的日期继续联想学习");
            dia.addAction("暂停学习", new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // pause_learn
                        WDB.Pause_pauseSelect();
                        mDoingSelect = false;
                        SelectModeActivity.this.finish();
                    }
            });
            dia.addAction("取消", this);
            dia.show();
        }

        /**
         * The session is ended and the flag cleared before navigating, so later lifecycle hooks do
         * not pause a finished session.
         */
        private void finishStudy()
        {
            WDB.Select_end();
            mDoingSelect = false;
            PreSubStudyDialog.navigate_to_other_mode(this, PreSubStudyDialog.WORK_MODE.WORK_MODE_SELECT, mDate);
        }

	//Override methods@OnClickListener
	@Override
	public void onClick(View v)
	{
            // Dispatches the five buttons registered in initUI; any other id is ignored.
            switch (v.getId())
            {
                case R.id.sm_btn_next:
                onBtnNext();
                break;
                case R.id.sm_btn_quit:
                    quit();
                    break;
                case R.id.sm_btn_search:
                    onBtnSearch();
                    break;
                case R.id.sm_btn_speak:
                    onBtnSpeak();
                    break;
                case R.id.sm_btn_unknow:
                    onBtnDontKnow();
                    break;
                default:
                    break;
            }
        }

	// the nested classes used for ListView in select panel
	class SWCell
	{
            TextView word;
	}

	/**
	 * Rows are built from mAnsOptions by position, and the click handler reads that list directly
	 * instead of calling getItem.
	 */
	private class SelectWordAdapter extends BaseAdapter
	{
            @Override
            public Object getItem(int position)
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }

            @Override
            public int getCount()
            {
                return mAnsOptions.size();
            }

            @Override
            public View getView(int position, View convertView,
            ViewGroup parent)
            {
                SWCell item;
                // A new row is inflated only when there is no view to recycle; a recycled row
                // reuses the TextView kept in its tag.
                if (null == convertView)
                {
                    item = new SWCell();
                    convertView = LayoutInflater.from(
                            SelectModeActivity.this).inflate(
                                    R.layout.item_selectword, null,
                                    false);
                    item.word = (TextView) convertView
                            .findViewById(R.id.isw_word);
                    convertView.setTag(item);
                }
                else
                    item = (SWCell) convertView.getTag();

                SelectWord sw = mAnsOptions.get(position);
                item.word.setText(getOptionLabel(sw));
                return convertView;
            }
	}

	enum SelectMode
	{
            EN_WORD, CHS_MEAN
	}

	/**
	 * Pairs a word with the side shown for it: the English word or the Chinese meanings.
	 */
	class SelectWord
	{
            Word w;
            SelectMode mode;
	}

}
