/*
 * Runs the spelling practice screen: WDB picks each word along with the start and length of the
 * blanked span, and the learner fills the blanks by tapping letter tiles, which are the blanked
 * letters in sorted order. Each tap pushes the previous spelling onto mSpellingStack and the tile
 * onto mTapStack, so backspace can restore both. When the filled string matches the word, the
 * answer is recorded as right and the word details are shown. The tile grid is laid out on the
 * first global layout pass, and that pass reapplies the current word. The static mDoingSpell flag
 * makes lifecycle hooks and the quit dialog pause the session in WDB at most once.
 */
package com.lh.see;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lh.see.utils.Util;
import com.lh.see.wdb.Speaker;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.Word;
import com.lh.see.widget.MyAlertDialog;
import com.lh.see.widget.WordInfoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class SpellActivity extends Activity implements View.OnClickListener {
	/**
	 * Equal to the 4 x 7 tile grid built in initTapPanel, so every tile gets a cell; it also caps
	 * how many letters can be blanked.
	 */
	private static final int LONGEST_WORDLEN = 28;

	private TextView mTXWord;
	private TextView mTXPs;
	private TextView mTXProgress;
	private RelativeLayout mSpellPanel;
	private Button mBtnNext;
	private Button mBtnUnknown;
	private Button mBtnRespell;
	private WordInfoView mWIWordinfo;
	private AbsoluteLayout mTapPanel;
	private TextView[] mTapButtons;

	private Word mWord;
	private int mTotalNum;
	private boolean mTapPanelInited;
	/**
	 * The partially filled word shown to the learner, with "_" marking each remaining blank.
	 */
	private String mSpellingWord = "";
	/**
	 * Holds each earlier value of mSpellingWord for backspace, while mTapStack holds the tiles
	 * that were tapped.
	 */
	private Stack<String> mSpellingStack = new Stack<String>();
	private Stack<TextView> mTapStack = new Stack<TextView>();

	private int mDate;
	private static boolean mDoingSpell = false;

	public static void startActivity(Activity act, int date) {
		Intent intent = new Intent();
		intent.putExtra("DATE", date);
		intent.setClass(act, SpellActivity.class);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDate = getIntent().getIntExtra("DATE", 0);
		initUI();

		// Taken once as the baseline for progress; setWord shows the total minus the current
		// remaining count.
		mTotalNum = WDB.Spell_getRemainNum();
		mDoingSpell = true;
		// btn_next runs before the tile grid is laid out, so the global layout listener later
		// calls setWord again to fill the tiles.
		btn_next();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consumes only the key-down back press and asks through the dialog before leaving.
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
	
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		pause_when_appdown();
	}
	
	/**
	 * Public and static so other code can pause an active spelling session; the flag ensures WDB
	 * is paused at most once per start.
	 */
	public static void pause_when_appdown()
	{
		if(mDoingSpell)
		{
			mDoingSpell = false;
			WDB.Pause_pauseSpell();
		}
	}

	private void initUI() {
		setContentView(R.layout.act_spellpractice);

		findViewById(R.id.sp_btn_cancel).setOnClickListener(this);
		findViewById(R.id.sp_btn_search).setOnClickListener(this);
		findViewById(R.id.sp_btn_backspace).setOnClickListener(this);
		findViewById(R.id.sp_btn_next).setOnClickListener(this);
		findViewById(R.id.sp_btn_respell).setOnClickListener(this);
		findViewById(R.id.sp_btn_respell1).setOnClickListener(this);
		findViewById(R.id.sp_btn_speak).setOnClickListener(this);
		findViewById(R.id.sp_btn_unknow).setOnClickListener(this);

		mTXWord = (TextView) findViewById(R.id.sp_tx_word);
		mTXPs = (TextView) findViewById(R.id.sp_tx_ps);
		mTXProgress = (TextView) findViewById(R.id.sp_tx_progress);
		mSpellPanel = (RelativeLayout) findViewById(R.id.sp_rl_spell);
		mBtnNext = (Button) findViewById(R.id.sp_btn_next);
		mBtnUnknown = (Button) findViewById(R.id.sp_btn_unknow);
		mBtnRespell = (Button) findViewById(R.id.sp_btn_respell);
		mWIWordinfo = (WordInfoView) findViewById(R.id.sp_wordinfo);
		mTapPanel = (AbsoluteLayout) findViewById(R.id.sp_tap_pannel);

		initTapPanel();
	}

	private void setWord(Word word) {
		mWord = word;

		// Hides the phonetic line with INVISIBLE rather than GONE when the text is empty, so the
		// layout keeps its space.
		if (mWord.ps.length() > 0) {
			mTXPs.setText(mWord.ps);
			mTXPs.setVisibility(View.VISIBLE);
		} else {
			mTXPs.setVisibility(View.INVISIBLE);
		}

		mWIWordinfo.setWord(word);

		int pro = mTotalNum - WDB.Spell_getRemainNum();
		mTXProgress.setText("Progress:  " + pro + "/" + mTotalNum);

		// Rebuilds the blanks and tiles and returns to input mode, which is why respell can simply
		// call setWord again.
		setupSpellingPanel();
		setShowInputUI(true);

		Speaker.getInstance().speak(mWord.word);
	}

	private void setSpellingWord(String sword) {
		mSpellingWord = sword;
		mTXWord.setText(mSpellingWord);
	}

	private void setupSpellingPanel() {
		// Underscores in the stored word are shown as spaces, and inputChar compares against the
		// same converted form.
		String word = mWord.word.replace("_", " ");
		int blankpos = WDB.Spell_getblankpos();
		int blanklen = WDB.Spell_getblanklen();
		// Limits the blanked span to the number of tiles, so each blank has a tile to fill it.
		if (blanklen > mTapButtons.length)
			blanklen = mTapButtons.length;

		List<Character> blankchar = new ArrayList<Character>();
		String sword = "";

		// Example: "apple" with blankpos 1 and blanklen 3 becomes "a___e", and the blanked letters
		// are p, p, l.
		for (int i = 0; i < word.length(); ++i) {
			char ch = word.charAt(i);
			if (i >= blankpos && i < blankpos + blanklen) {
				sword += "_";
				blankchar.add(ch);
			} else {
				sword += word.charAt(i);
			}
		}

		mSpellingStack.clear();

		setSpellingWord(sword);

		// Sorting hides the original letter order, so p, p, l is offered as l, p, p; tiles past
		// the last letter are hidden.
		Collections.sort(blankchar);
		for (int i = 0; i < mTapButtons.length; ++i) {
			if (i < blankchar.size()) {
				mTapButtons[i].setVisibility(View.VISIBLE);
				mTapButtons[i].setText("" + blankchar.get(i));
			} else {
				mTapButtons[i].setVisibility(View.GONE);
			}
		}
	}

	private void setShowInputUI(boolean input) {
		if (input) {
			mSpellPanel.setVisibility(View.VISIBLE);
			mWIWordinfo.setVisibility(View.GONE);
			mBtnUnknown.setVisibility(View.VISIBLE);
			mBtnNext.setVisibility(View.GONE);
			mBtnRespell.setVisibility(View.GONE);
		} else {
			mSpellPanel.setVisibility(View.GONE);
			mWIWordinfo.setVisibility(View.VISIBLE);
			mBtnUnknown.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.VISIBLE);
			mBtnRespell.setVisibility(View.VISIBLE);
		}
	}

	private void quit() {
		MyAlertDialog dialog = new MyAlertDialog(this);
		dialog.setTitle("是否暂停？");
		// Pausing and clearing the flag together keeps onDestroy from pausing the session a second
		// time.
		dialog.setMsg("暂停课程后您可在下次启动程序或打开准备学习面板时继续本次学习,也或者在学习记录界面选择相应的日期继续拼写");
		dialog.addAction("暂停学习", new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				WDB.Pause_pauseSpell();
				mDoingSpell = false;
				finish();
			}
		});
		dialog.addAction("取消", new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});
		dialog.show();
	}

	private void studyFinish() {

		// Clearing the flag after ending the session keeps the later onDestroy from also pausing
		// it.
		WDB.Spell_end();
		mDoingSpell = false;

		PreSubStudyDialog.navigate_to_other_mode(this, PreSubStudyDialog.WORK_MODE.WORK_MODE_SPELL, mDate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sp_btn_backspace:
			btn_backspace();
			break;
		case R.id.sp_btn_cancel:
			btn_cancel();
			break;
		case R.id.sp_btn_next:
			btn_next();
			break;
		case R.id.sp_btn_respell:
			btn_respell();
			break;
		case R.id.sp_btn_respell1:
			btn_respell();
			break;
		case R.id.sp_btn_search:
			btn_search();
			break;
		case R.id.sp_btn_speak:
			btn_speak();
			break;
		case R.id.sp_btn_unknow:
			btn_unknow();
			break;
		default:
			break;
		}
	}

	private void btn_cancel() {
		quit();
	}

	private void btn_search() {
		SearchDialog.showSearchDialog(this);
	}

	private void btn_speak() {
		Speaker.getInstance().speak(mWord.word);
	}

	/**
	 * Restores the spelling from before the last tap and shows the tile that was used again; with
	 * an empty history it does nothing.
	 */
	private void btn_backspace() {
		if (mSpellingStack.size() == 0)
			return;

		String sword = mSpellingStack.peek();
		mSpellingStack.pop();
		setSpellingWord(sword);

		TextView tv = mTapStack.peek();
		tv.setVisibility(View.VISIBLE);
		mTapStack.pop();
	}

	private void btn_next() {
		short wordId = WDB.Spell_nextWord();
		// A word ID of -1 from WDB marks the end of the session.
		if (wordId == -1) {
			studyFinish();
		} else {
			Word word = WDB.WDB_getWord(wordId);
			setWord(word);
		}
	}

	/**
	 * Restarts the same word with a fresh set of blanks and tiles and speaks it again.
	 */
	private void btn_respell() {
		setWord(mWord);
	}

	private void btn_unknow() {
		WDB.Spell_ansWrong();
		// Shows the stored word as-is and switches to the details view, so no more letters can be
		// tapped.
		setSpellingWord(mWord.word);
		setShowInputUI(false);

		btn_speak();
	}

	private View.OnClickListener mCharTapListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tile is hidden after use, so each tile can fill only one blank until backspace
			// shows it again.
			TextView tv = (TextView) v;
			String ch = tv.getText().toString();
			inputChar(ch);
			mTapStack.push(tv);
			tv.setVisibility(View.GONE);
		}
	};

	private void inputChar(String ch) {
		mSpellingStack.push(mSpellingWord);
		// Fills the leftmost remaining blank, so letters go in left to right in tap order.
		String sword = mSpellingWord.replaceFirst("_", ch);
		setSpellingWord(sword);

		// The answer counts as right only when every blank holds the correct letter, and then the
		// input panel is replaced by the word details.
		if (mWord.word.replace("_", " ").equals(mSpellingWord)) {
			setShowInputUI(false);
			WDB.Spell_ansRight();
			btn_speak();
		}
	}

	private void initTapPanel() {
		// The tiles are created here but added to the panel only once its width is known from
		// layout.
		mTapButtons = new TextView[LONGEST_WORDLEN];
		for (int i = 0; i < mTapButtons.length; ++i) {
			TextView textView = new TextView(this);
			mTapButtons[i] = textView;
		}

		mTapPanelInited = false;

		mTapPanel.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// lay out the buttons only once, on the first layout pass
						if (mTapPanelInited)
							return;
						mTapPanelInited = true;

						// Grid of W columns by H rows, so 4 x 7 = 28 tiles, indexed row by row as
						// i * W + j.
						int W = 4;
						int H = 7;
						int w = mTapPanel.getWidth(); // 得到布局宽度
						// Column width leaves half a column as side margin. For example, a 900 px
						// wide panel gives cw = 900 / 4.5 = 200, and x_start = (900 - 800) / 2 =
						// 50 centres the grid.
						int cw = (int) (w / (W + 0.5)); // 一个格子的宽度
						int bw = cw - Util.dip2px(SpellActivity.this, 10);
						int bh = (int) (0.8 * bw);
						int x_interval = cw;
						int y_interval = (int) (0.8 * cw);
						int y_start = Util.dip2px(SpellActivity.this, 5);
						int x_start = (w - W * cw) / 2;

						for (int i = 0; i < H; ++i)
							for (int j = 0; j < W; ++j) {
								mTapButtons[i * W + j]
										.setBackgroundResource(R.drawable.spellchar_btn_selector); // 设置图片
								mTapButtons[i * W + j].setTextSize(20);
								mTapButtons[i * W + j].setTextColor(Color.WHITE);
								mTapButtons[i * W + j]
										.setGravity(Gravity.CENTER);
								mTapButtons[i * W + j].setWidth(bw);
								mTapButtons[i * W + j].setHeight(bh);
								mTapButtons[i * W + j]
										.setOnClickListener(mCharTapListener);
								mTapButtons[i * W + j]
										.setVisibility(View.GONE);

								AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
										bw, bh, j * x_interval + x_start, i
												* y_interval + y_start);
								mTapPanel.addView(mTapButtons[i * W + j], lp); // 加入到布局中
							}

						// Reapplies the current word now that the tiles belong to the panel, so
						// their letters and visibility match the blanks.
						setWord(mWord);
					}
				});
	}
}
