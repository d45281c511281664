/*
 * Provides a search box with a drop-down list of word suggestions. Touching the box opens the
 * list, and each text change refreshes it from WDB_search; when the box is empty and history is
 * on, the list shows recent picks instead. A word is picked by pressing Enter or by tapping a
 * suggestion. The pick is checked with WDB_getWord, passed to the listener and moved to the front
 * of a history saved in SharedPreferences. setOnWordPickedListener inflates the layout, so it must
 * be called first. enableHistory must come after it, because that call resets the history flag.
 */
package com.lh.see.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lh.see.R;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.Word;

import java.util.ArrayList;
import java.util.List;

/***
 * 此控件用于选取单词
 *
 */
public class WordPickerView extends RelativeLayout 
{
	public interface OnWordPickedListener
	{
		public void onWordPicked(Word word);
	}
	
	private Context mctx;
	private EditText mETKeyword;
	private ListView mLVHints;
	private ArrayAdapter<String> mAdapter;
	private boolean mIsHistoryEnable;
	private String mHisSpName;
	private ImageButton mBtnClear;
	private Button mBtnCancel;
	private TextView mTVHintLabel;
	/**
	 * Suggestions shown by HintAdapter. List positions index straight into this list when an item
	 * is clicked.
	 */
	private List<Word> mTipWords = new ArrayList<Word>();
	private List<String> mSearchHistory = new ArrayList<String>();
	
	private boolean mIsDropDownShow = false;
	private OnWordPickedListener mListener;
	
	private static final String TAG = "WordPickerView";
	
	public WordPickerView(Context context) 
	{
		super(context);
		this.mctx = context;
	}

	public WordPickerView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.mctx = context;
	}
	
	public WordPickerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.mctx = context;
	}
	
	//设置单词选择监听
	public void setOnWordPickedListener(OnWordPickedListener listener)
	{
		this.mListener = listener;
		// Turns history off, so enableHistory only takes effect if it is called after this.
		mIsHistoryEnable = false;
		initUI();
	}
	
	//启用单词搜索历史
	public void enableHistory(String spName)
	{
		this.mHisSpName = spName;
		mIsHistoryEnable = true;
		loadHistory();
	}
	
	private void initUI()
	{
		LayoutInflater inflater = LayoutInflater.from(mctx);
		inflater.inflate(R.layout.widget_wordpicker, this, true);
		
		mETKeyword = (EditText)findViewById(R.id.wp_et_keyword);
		mETKeyword.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					showDropDown();
				}
				// Returning false lets the EditText still handle the touch itself, for focus and
				// the cursor.
				return false;
			}
		});
	
		mETKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		mETKeyword.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) 
			{  
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Does nothing unless the drop-down is open, so edits made while it is closed do
				// not query the database.
				setSearchTips();
				if (s.length() == 0)
				{
					mBtnClear.setVisibility(View.INVISIBLE);
				}
				else
				{
					mBtnClear.setVisibility(View.VISIBLE);
				}
			} 
		});
		
		mETKeyword.setOnKeyListener(new OnKeyListener() 
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
			
				// Only ACTION_DOWN is handled, so one Enter press picks once; returning true
				// consumes the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
				{
					onWordPicked(mETKeyword.getText().toString());
					return true;
				}
				return false;
			}
		});

		
		mBtnClear = (ImageButton)findViewById(R.id.wp_btn_clearkeyword);
		mBtnClear.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// setText also fires onTextChanged, which hides this button because the length is
				// now 0.
				mETKeyword.setText("");
				setSearchTips();
			}
		});
		
		mBtnCancel = (Button)findViewById(R.id.wp_btn_cancel);
		mBtnCancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				hideDropDown();
			}
		});
		
		mTVHintLabel = (TextView)findViewById(R.id.wp_tv_hintslabel);
		mLVHints = (ListView)findViewById(R.id.wp_lv_hints);
		mLVHints.setAdapter(new HintAdapter());
		mLVHints.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// mTipWords is not cleared when onWordPicked hides the drop-down, because
				// setSearchTips returns early once it is closed.
				onWordPicked(mTipWords.get(position).word);
			}
		});
	}

	//显示下拉搜索
	private void showDropDown()
	{
		mLVHints.setVisibility(View.VISIBLE);
		mBtnCancel.setVisibility(View.VISIBLE);
		mIsDropDownShow = true;
		setSearchTips();
	}
	
	//隐藏下拉搜索
	private void hideDropDown()
	{
		mLVHints.setVisibility(View.GONE);
		mBtnCancel.setVisibility(View.GONE);
		mTVHintLabel.setVisibility(View.GONE);
		hideKeyBoard();
		mIsDropDownShow = false;
		// The flag is cleared first, so the text change below reaches setSearchTips and it returns
		// early without a search.
		mETKeyword.setText("");
	}
	
	//列表信息适配器
	private class HintAdapter extends BaseAdapter
	{
		public int getCount() 
		{
			return mTipWords.size();
		}

		public Object getItem(int position) 
		{
			return null;
		}

		public long getItemId(int position) 
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			TextView tvHit = null;
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(mctx);
				convertView = inflater.inflate(R.layout.item_wordpicker_searchhint, null, false);
				// The TextView is cached in the row's tag, so recycled rows skip findViewById.
				tvHit = (TextView)convertView.findViewById(R.id.item_wp_hint);
				convertView.setTag(tvHit);
			}
			else
			{
				tvHit = (TextView)convertView.getTag();
			}
			
			Word word = mTipWords.get(position);
			// The meaning has '#' removed and '&' replaced by spaces, so "n.#apple&v.#eat" shows
			// as "n.apple v.eat".
			String chm = word.chsmean.replace("#", "").replace("&", " ");
			String text = word.word + "   " + chm;
			tvHit.setText(text);
			return convertView;
		}
	}
	
	//设置搜索提示
	private void setSearchTips()
	{
		if (mIsDropDownShow == false)
		{
			return;
		}
		
		String keyword = mETKeyword.getText().toString();
		mTipWords.clear();
		
		// An empty keyword with history off still goes to WDB_search with an empty string.
		if (keyword.length() == 0 && mIsHistoryEnable)
		{
			mTVHintLabel.setText("最近" + mSearchHistory.size() + "条搜索历史");
			mTVHintLabel.setVisibility(View.VISIBLE);
			for (String text : mSearchHistory)
			{
				Word hit = WDB.WDB_getWord(text);
				mTipWords.add(hit);
			}
		}
		else
		{
			mTVHintLabel.setVisibility(View.GONE);
			Word[] searchWords = WDB.WDB_search(keyword);
			for (Word word : searchWords)
			{
				mTipWords.add(word);
			}
		}
		
		((HintAdapter)mLVHints.getAdapter()).notifyDataSetChanged();
	}
	
	private void onWordPicked(String word)
	{
		// The drop-down is hidden first, even when the word is empty or not found.
		hideDropDown();
		if (word.length() == 0)
		{
			return;
		}
		
		Word selItem = WDB.WDB_getWord(word);
		if (selItem == null)
		{
			String m = "本软件未收录单词\"" + word + "\"!";
			MyAlertDialog.showAlert(mctx, "提示", m);
		}
		else
		{
			mListener.onWordPicked(selItem);
			addToHistory(selItem.word);
		}
	}
	
	private void addToHistory(String word)
	{
		// Moves a word to the front: history [a, b, c] with b picked becomes [b, a, c]. After an
		// insert, the list is cut back to 30 by dropping the oldest entry.
		int idx = mSearchHistory.indexOf(word);
		if (idx != -1)
		{
			mSearchHistory.remove(idx);//移除旧的
		}
		
		mSearchHistory.add(0, word);
		if (mSearchHistory.size() > 30)
		{
			mSearchHistory.remove(mSearchHistory.size() - 1);
		}
		saveHistory();
	}
	
	private void loadHistory()
	{
		if (mIsHistoryEnable == false) return;
		SharedPreferences sp = mctx.getSharedPreferences(mHisSpName, Context.MODE_PRIVATE);
		String val = sp.getString("SearchHistory", "");
		if (val.length() == 0)
		{
			return;
		}
		else
		{
			// Stored text ends with '#', and split drops the trailing empty part, so "a#b#" loads
			// as [a, b]. Entries are added to whatever the list already holds.
			String[] words = val.split("#");
			for (String word : words)
			{
				mSearchHistory.add(word);
			}
		}
	}
	
	private void saveHistory()
	{
		if (mIsHistoryEnable == false) return;
		// An empty list is never written, so the stored value keeps its last non-empty contents.
		if (mSearchHistory.size() == 0) return;
		
		SharedPreferences sp = mctx.getSharedPreferences(mHisSpName, Context.MODE_PRIVATE);
		SharedPreferences.Editor conf = sp.edit();
		String val = "";
		for (String text : mSearchHistory)
		{
			val = val + text + "#";
		}
		conf.putString("SearchHistory", val);
		// commit writes synchronously on the calling thread.
		conf.commit();
	}
	
	private void hideKeyBoard()
	{
		clearFocus();
		mETKeyword.clearFocus();
		
		InputMethodManager inputManager = (InputMethodManager)mctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager.isActive())
		{
			// Hides the keyboard using this view's window token, after focus has been cleared from
			// both this layout and the text box.
			inputManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
		}
	}
}
