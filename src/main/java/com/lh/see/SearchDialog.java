/*
 * Shows a word-lookup dialog with a word picker, the chosen word's text, phonetic and details, and
 * buttons to speak the word or add it to the review list. The static showSearchDialog variants
 * build the dialog, load a starting word and show it. The constructor inflates the UI, so setWord
 * can fill the views before show(). onCreate then sizes the window. Each word picked from the
 * picker replaces the shown word and is saved to shared preferences, so a later
 * showSearchDialog(ctx) call reopens on it.
 */
package com.lh.see;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lh.see.wdb.Speaker;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.Word;
import com.lh.see.widget.MyAlertDialog;
import com.lh.see.widget.WordInfoView;
import com.lh.see.widget.WordPickerView;

public class SearchDialog extends Dialog {

    private Context mctx;
    
    private WordPickerView     mWordPickerView;
    private WordInfoView       mWordInfoView;
    private TextView           mTXWord;
    private TextView           mTXps;
    private Word mWord;

    private final static String SP_NAME_HISTORY = "SE_hist";
    private final static String SP_NAME_LASTSEARCHWORD = "SE_lsw";
    
    /**
     * Opens on the last picked word read from preferences; if nothing has been stored yet, the
     * default "abandon" is looked up through WDB instead.
     */
    public static void showSearchDialog(Context ctx)
    {
    	SearchDialog d = new SearchDialog(ctx);
    	String lastword = d.getLastSearchWord();
    	d.setWord(WDB.WDB_getWord(lastword));
    	d.show();
    }
    
    /**
     * Opens on the given word without reading or changing the stored last word.
     */
    public static void showSearchDialog(Context ctx,Word w)
    {
    	SearchDialog d = new SearchDialog(ctx);
    	d.setWord(w);
    	d.show();
    }
    
    /**
     * Same start as the one-argument variant, but the listener is attached before show() so it
     * runs when the dialog is dismissed.
     */
    public static void showSearchDialog(Context ctx,DialogInterface.OnDismissListener listener)
    {
    	SearchDialog d = new SearchDialog(ctx);
    	String lastword = d.getLastSearchWord();
    	d.setWord(WDB.WDB_getWord(lastword));
    	d.setOnDismissListener(listener);
    	d.show();
    }

    /**
     * Private, so instances come only from the static factories; the UI is built here rather than
     * in onCreate so setWord can fill the views before show(), and requestWindowFeature must
     * precede the setContentView call inside initUI.
     */
    private SearchDialog(Context context) {
        super(context);
        mctx = context;
        setCancelable(true);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initUI();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {        
        super.onCreate(savedInstanceState);
        // Sizing happens here because the window attributes take effect once the dialog is created
        // on show().
        initWindow();
    }

    public void initWindow(){
        Window window = getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);

        Display  display  = window.getWindowManager().getDefaultDisplay();
        // Both sides are 95% of the display, truncated to int; a 1080x1920 display gives
        // 1026x1824.
        lp.width = (int) (display.getWidth()*0.95);
        lp.height = (int) (display.getHeight()*0.95);

        window.setAttributes(lp);
    }

    private void initUI(){
        setContentView(R.layout.dlg_search);

        mWordPickerView = (WordPickerView) findViewById(R.id.se_wordpicker);
        // A pick both refreshes the display and persists the word text as the new starting word
        // for the next opening.
        mWordPickerView.setOnWordPickedListener(new WordPickerView.OnWordPickedListener()
        {
            @Override
            public void onWordPicked(Word word)
            {
                setWord(word);
                saveLastSearchWordid(word.word);
            }
        });
        // Picker history uses its own preferences name, separate from the last-word store.
        mWordPickerView.enableHistory(SP_NAME_HISTORY);

        mWordInfoView = (WordInfoView) findViewById(R.id.se_wordinfo);
        mTXWord = (TextView) findViewById(R.id.se_tx_word);
        mTXps = (TextView) findViewById(R.id.se_tx_ps);

        findViewById(R.id.se_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.se_btn_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Speaks whichever word setWord stored most recently.
                Speaker.getInstance().speak(mWord.word);
            }
        });

        findViewById(R.id.se_btn_addtowtr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnAddToWTR();
            }
        });
    }

    /**
     * Asks for confirmation; the confirm action looks up the word's id by its text, adds it to the
     * WDB review list and then shows a notice, while the cancel action has an empty listener.
     */
    private void onBtnAddToWTR(){
        MyAlertDialog dialog = new MyAlertDialog(mctx);
        dialog.setTitle("添加到复习列表");
        dialog.setMsg("将单词加入复习列表中可以从今日起启动该单词的复习计划，如果复习列表中已有该单词则重置该单词的复习计划，是否将\""+ mWord.word + "\"加入到复习列表中？");
        dialog.addAction("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                WDB.WTR_add_to_WTRList(WDB.WDB_getWordId(mWord.word));
                MyAlertDialog.showAlert(mctx,"提示","已将\"" + mWord.word + "\"加入到复习列表中!");
            }
        });
        dialog.addAction("取消",new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
            }
        });
        dialog.show();
    }

    /**
     * Stores the word that the speak and add buttons act on and refreshes the three word views; w
     * is dereferenced immediately, so it must not be null.
     */
    private void setWord(Word w){
        mWord = w;
        mTXWord.setText(mWord.word);
        mTXps.setText(mWord.ps);
        mWordInfoView.setWord(mWord);
   }

    /**
     * The preferences file and the key inside it share the same name.
     */
    private String getLastSearchWord(){
        SharedPreferences sp_hist = mctx.getSharedPreferences(SP_NAME_LASTSEARCHWORD,
                Context.MODE_PRIVATE);
        String lastword = sp_hist.getString(SP_NAME_LASTSEARCHWORD,"abandon");
        return lastword;
    }

    /**
     * apply() writes asynchronously, so picking a word does not wait on storage.
     */
    private void saveLastSearchWordid(String word){
        SharedPreferences sp_lastSearchWord = mctx.getSharedPreferences(SP_NAME_LASTSEARCHWORD,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp_lastSearchWord.edit();
        ed.putString(SP_NAME_LASTSEARCHWORD,word);
        ed.apply();
    }

}
