/*
 * Shows one Word's details as four tabbed panels, plus a user comment and a list of confusable
 * words read from WDB. setWord stores the word, turns each field's '&', '#' and '|' separated text
 * into display text, and switches to the first tab. The four tab buttons call setpage to show one
 * panel and hide the rest. Two edit buttons open dialogs for the word's id, and closing either
 * dialog calls setWord again with the same word to reload the comment and confusable words.
 */
package com.lh.see.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lh.see.R;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.Word;

public class WordInfoView extends LinearLayout implements View.OnClickListener 
{
	private Context mctx;
	private Word mWord;
	/**
	 * Panels and tab buttons share indices 0–3 (Chinese meaning, sentences, English meaning,
	 * more), and setpage walks both arrays in step, so they must keep this order.
	 */
	private View[] mPages;
	private Button[] mBtns;
	private TextView mTVChs;
	private TextView mTVEn; 
	private TextView mTVSent;
	private TextView mTVComment;
	private TextView mTVConfuse;
	private TextView mTVOther;
	private TextView mTVSyn;
	private TextView mTVAnt;
	
	public WordInfoView(Context ctx) 
	{
		super(ctx);
		construct(ctx);
	}
	
	public WordInfoView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		construct(ctx);
	}
	
	private void construct(Context ctx)
	{
		mPages = new View[4];
		mBtns = new Button[4];
		mctx = ctx;
		initUI();
	}
	
	private void initUI()
	{
		LayoutInflater inflater = LayoutInflater.from(mctx);
		// attachToRoot is true, so the inflated views become children of this LinearLayout and the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.widget_wordinfo, this, true);
		
		findViewById(R.id.wi_btn_chs).setOnClickListener(this);
		findViewById(R.id.wi_btn_commentedit).setOnClickListener(this);
		findViewById(R.id.wi_btn_confuse_edit).setOnClickListener(this);
		findViewById(R.id.wi_btn_en).setOnClickListener(this);
		findViewById(R.id.wi_btn_oth).setOnClickListener(this);
		findViewById(R.id.wi_btn_sent).setOnClickListener(this);
		
		mBtns[0] = (Button)findViewById(R.id.wi_btn_chs);
		mBtns[1] = (Button)findViewById(R.id.wi_btn_sent);
		mBtns[2] = (Button)findViewById(R.id.wi_btn_en);
		mBtns[3] = (Button)findViewById(R.id.wi_btn_oth);
		
		mPages[0] = findViewById(R.id.wi_chmpanel);
		mPages[1] = findViewById(R.id.wi_sentpanel);
		mPages[2] = findViewById(R.id.wi_enmeanpanel);
		mPages[3] = findViewById(R.id.wi_morepanel);
		
		mTVChs = (TextView)findViewById(R.id.wi_tv_chsmean);
		mTVEn = (TextView)findViewById(R.id.wi_tv_en);
		mTVSent = (TextView)findViewById(R.id.wi_tv_sent);
		mTVComment = (TextView)findViewById(R.id.wi_tv_comment);
		mTVConfuse = (TextView)findViewById(R.id.wi_tv_confuse);
		mTVOther = (TextView)findViewById(R.id.wi_tv_other);
		mTVSyn = (TextView)findViewById(R.id.wi_tv_syn);
		mTVAnt = (TextView)findViewById(R.id.wi_tv_ant);
	}
	
	public void setWord(Word word)
	{
		// Every call goes back to tab 0, including the reload after an edit dialog closes.
		setpage(0);
		mWord = word;
		mTVChs.setText(getChm());
		String comment = getComment();
		// An empty comment is shown as blank text in grey; a non-empty one is shown in black.
		if (comment.equals(""))
		{
			mTVComment.setTextColor(Color.rgb(85, 85, 85));
			mTVComment.setText("");
		}
		else
		{
			mTVComment.setTextColor(Color.rgb(0, 0, 0));
			mTVComment.setText(comment);
		}
		String confuseWords = getConfuseWords();
		if (confuseWords.equals(""))
		{
			mTVConfuse.setTextColor(Color.rgb(85, 85, 85));
			mTVConfuse.setText("");
		}
		else
		{
			mTVConfuse.setTextColor(Color.rgb(0, 0, 0));
			mTVConfuse.setText(confuseWords);
		}
		mTVSent.setText(getSent());
		mTVEn.setText(getEnm());
		mTVOther.setText(getOth());
		mTVSyn.setText(getSyn());
		mTVAnt.setText(getAnt());
			
	}
	
	
	/**
	 * Each '&' entry becomes a line, and a two-part '#' entry joins with a space, so
	 * "n.#apple&v.#eat" gives "n. apple\nv. eat".
	 */
	private String getChm()
	{
		String chmSrc = mWord.chsmean;
		String res = "";
		for (String chm : chmSrc.split("&"))
		{
			if (chm.contains("#"))
			{
				String[] texts = chm.split("#");
				if (texts.length == 2)
				{
					res = res + texts[0] + " " + texts[1] + "\n";
				}
				else
				{//保护措施，防止#出现
					chm = chm.replace("#", "");
					res = res + chm + "\n";
				}
			}
			else
			{
				res = res + chm + "\n";
			}
		}
		// Removes the one trailing newline left by the last entry.
		if (res.endsWith("\n"))
		{
			res = res.substring(0, res.length() - 1);
		}
		return res;
	}
	
	private String getComment() 
	{
		// The comment is stored under the word's short id, not under its text.
		short wid = WDB.WDB_getWordId(mWord.word);
		return WDB.Comment_getComment(wid);
	}
	
	private String getConfuseWords()
	{
		short wid = WDB.WDB_getWordId(mWord.word);
		short[] confuseWids = WDB.Comment_getConfuseWords(wid);
		String res = "";
		// Each confusable id is looked up for its word text, and every word is followed by "; ",
		// so two ids give "affect; effect; ".
		for (short id : confuseWids)
		{
			String word = WDB.WDB_getWord(id).word;
			res += word + "; ";
		}
		return res;
	}
	
	/**
	 * A three-part entry "A#B#C" gives "B\n[A] C\n\n", and a two-part entry "A#B" gives
	 * "A\nB\n\n"; other entries get one newline.
	 */
	private String getSent()
	{
		if (mWord.sent.equals(""))
		{
			return "(暂无例句!)";
		}
		String res = "";
		
		for (String sent : mWord.sent.split("&"))
		{
			if (sent.contains("#"))
			{
				String[] texts = sent.split("#");
				if (texts.length == 3)
				{
					res += texts[1] + "\n";
					res += "[" + texts[0] + "] " + texts[2] + "\n\n";
				}
				else if (texts.length == 2)
				{
					res += texts[0] + "\n";
					res += texts[1] + "\n\n";
				}
				else
				{
					res = res + sent.replace("#", "") + "\n";
				}
			}
			else
			{
				res = res + sent + "\n";
			}
		}
		return res;
	}
	
	private String getEnm()
	{
		if (mWord.enmean.equals(""))
		{
			return "(暂无英文解释!)";
		}
		String sents = "";
		String[] enmArr = mWord.enmean.split("&");
		
		for (String enm : enmArr)
		{
			if (enm.contains("#"))
			{
				// String.split drops trailing empty parts, so "n.#" yields one part and goes
				// through the replace branch.
				String[] texts = enm.split("#");
				if (texts.length != 2)
				{
					sents = sents + enm.replace("#", "").replace("|", "; ") + "\n";
				}
				else
				{
					sents = sents + texts[0] + "\n";
					// The '|' must be escaped because split takes a regex. "n.#a fruit|a tree"
					// gives "n.\n1.a fruit\n2.a tree\n" before the blank line below.
					String[] enmsArr = texts[1].split("\\|");
					for (int i=0; i<enmsArr.length; i++)
					{
						int j = i + 1;
						sents = sents + j + "." + enmsArr[i] + "\n";
					}
				}
			}
			else
			{
				sents = sents +  enm.replace("|", "; ") + "\n";
			}
			sents += "\n";
		}
		return sents;
	}
	
	private String getOth()
	{
		if (mWord.otherform.equals(""))
		{
			return "(暂无单词变形!)";
		}
		String othercont = "";
		String[] oths = mWord.otherform.split("&");
		
		for (String oth : oths)
		{
			if (oth.contains("#"))
			{
				String[] texts = oth.split("#");
				if (texts.length == 2)
				{
					othercont = othercont + texts[0] + " ";
					// no line break after the last entry
					if (oth != oths[oths.length - 1])
						othercont = othercont + texts[1] + "\n";
					else
						othercont = othercont + texts[1];
				}
				else
				{
					oth = oth.replace("#", "");
					othercont = othercont + oth + "\n";
				}
			}
			else
			{
				othercont = othercont + oth + "\n";
			}
		}
		return othercont;
	}
	
	private String getSyn()
	{
		if (mWord.synonym.equals(""))
		{
			return "(暂无同义词!)";
		}
		// Synonyms are '#' separated, so "big#large" becomes "big; large".
		return mWord.synonym.replace("#", "; ");
	}
	
	private String getAnt()
	{
		if (mWord.antonym.equals(""))
		{
			return "(暂无反义词!)";
		}
		return  mWord.antonym.replace("#", "; ");
	}
	
	@SuppressWarnings("unused")
	private String splitString(String text)
	{
		if (text == null) return "";
		String res = text.replace('#', '\n');
		while (res.endsWith("\n") || res.endsWith(" "))
		{
			res = res.substring(0, res.length()-1);
		}
		return res;
	}
	
	@Override
	public void onClick(View v) 
	{
		// The first four cases select tabs 0–3. The last two open the edit dialogs.
		switch (v.getId()) 
		{
		case R.id.wi_btn_chs:
			setpage(0);
			break;
		case R.id.wi_btn_sent:
			setpage(1);
			break;
		case R.id.wi_btn_en:
			setpage(2);
			break;
		case R.id.wi_btn_oth:
			setpage(3);
			break;
			
		case R.id.wi_btn_commentedit:
			showeditcommentdlg();
			break;
		case R.id.wi_btn_confuse_edit:
			showeditconfusedlg();
			break;
		}
	}
	
	/**
	 * Exactly one panel is visible and its button uses the "on" background; the other three panels
	 * are GONE, so they take no space.
	 */
	private void setpage(int pageno)
	{
		for (int i=0; i<4; i++)
		{
			if (i == pageno)
			{
				mPages[i].setVisibility(View.VISIBLE);
				mBtns[i].setBackgroundResource(R.drawable.wi_tab_btn_on);
				mBtns[i].setTextColor(Color.rgb(0, 0, 0));
			}
			else
			{
				mPages[i].setVisibility(View.GONE);
				mBtns[i].setBackgroundResource(R.drawable.wi_tab_btn);
				mBtns[i].setTextColor(Color.rgb(0, 0, 0));
			}
		}
	}
	
	private void showeditcommentdlg()
	{
		short wid = WDB.WDB_getWordId(mWord.word);
		Dialog dlg = new EditCommentDialog(mctx, wid);
		// When the dialog closes, setWord reloads the display with the same word, so an edited
		// comment or confusable list shows at once.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				setWord(mWord);
			}
		});
		dlg.show();
	}
	
	private void showeditconfusedlg()
	{
		short wid = WDB.WDB_getWordId(mWord.word);
		Dialog dlg = new EditConfusedwordDialog(mctx, wid);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				setWord(mWord);
			}
		});
		dlg.show();
	}
}
