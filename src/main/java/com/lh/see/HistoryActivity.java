/*
 * Shows one row per study date, newest first, summarising how many words were new or reviewed that
 * day and whether the spelling, sentence and selection exercises are done. loadHistoryData reads
 * every date from WDB and builds a StudyHistory for each through getStudyHistoryByDate. It stores
 * them in the shared mHistorylist, which HisAdapter reads by position when drawing rows. The list
 * is rebuilt in onResume and after any dialog opened from a row button is dismissed. Tapping a row
 * opens HisWordActivity for that date, while a row button hands its StudyHistory to
 * PreSubStudyDialog.
 */
package com.lh.see;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lh.see.wdb.HisDate;
import com.lh.see.wdb.HisWord;
import com.lh.see.wdb.WDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryActivity extends Activity implements View.OnClickListener {
    private ListView mLVhist;
    private HisAdapter mAdapter;
    /**
     * Rows in display order; the adapter, the item click listener and loadHistoryData all index it
     * by list position, so it must stay in step with what the adapter was last told.
     */
    private List<StudyHistory> mHistorylist = new ArrayList<StudyHistory>();

    /**
     * Needs no extras, since this screen loads all of its data from WDB itself.
     */
    public static void startActivity(Activity activity){
        Intent intent = new Intent(activity,HistoryActivity.class);
        activity.startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();

    }

    private void initUI() {
        // The layout must be set before the findViewById calls below, which would return null
        // otherwise.
        setContentView(R.layout.act_history);
        findViewById(R.id.h_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        mLVhist = (ListView) findViewById(R.id.h_hlist);
        mAdapter = new HisAdapter();
        mLVhist.setAdapter(mAdapter);
        mLVhist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mHistorylist directly; this is valid because getView draws
                // row n from the same element.
                HisWordActivity.startActivity(HistoryActivity.this,mHistorylist.get(position).date);

            }
        });
    }


    @Override
    protected void onResume() {
        // Reloading on every resume, not only in onCreate, lets changes made in other screens show
        // when the user returns here.
        super.onResume();
        loadHistoryData();
        mLVhist.setSelected(false);
    }

    private void loadHistoryData() {
        // Cleared first so that repeated calls, on every resume and every dialog dismissal, do not
        // append duplicate rows.
        mHistorylist.clear();

        int[] dates = WDB.History_getAllDate();
        // The dates are copied into a boxed list so they can be sorted with a Comparator.
        List<Integer> datelist = new ArrayList<Integer>(dates.length);
        for (int date:dates) {
            datelist.add(date);
        }
        // 按日期倒序
        Collections.sort(datelist, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                // Puts larger date values first: compare(18, 20) returns 2, so 18 is placed after
                // 20.
                return rhs-lhs;
            }
        });
        for (Integer date:datelist) {
            // Each date costs one more WDB query, so the work grows with the number of stored
            // dates.
            StudyHistory studyHistory = getStudyHistoryByDate(date);
            mHistorylist.add(studyHistory);

        }
        // The adapter reads mHistorylist live, so it must be notified once the list has been
        // refilled.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Walks every HisWord of the date once, counting new against review words and new unfamiliar
     * words. For each exercise and familiarity group, Started turns true once any word in the
     * group has the flag set, and Finished stays true only while no word in the group lacks it. A
     * group with no words therefore ends up Finished=true and Started=false. For example, two
     * familiar words, one spelled and one not, give famiSpellStarted=true and
     * famiSpellFinished=false. The method is static and needs no activity state.
     */
    public static StudyHistory getStudyHistoryByDate(int date) {
        StudyHistory studyHistory = new StudyHistory();
        HisWord[] hisWords = WDB.History_getHisWordByDate(date);
        // Each word lands in exactly one branch of the isnew test below, so newNum plus wtrNum
        // always equals totalNum.
        studyHistory.totalNum=hisWords.length;
        studyHistory.date = date;
        int newNum=0;
        int wtrNum=0;
        int newunfamiNum=0;
        boolean famiSpellFinished=true;
        boolean famiSentFinished=true;
        boolean famiSelectFinished=true;
        boolean unfamiSpellFinished=true;
        boolean unfamiSentFinished=true;
        boolean unfamiSelectFinished=true;
        boolean famiSpellStarted=false;
        boolean famiSentStarted=false;
        boolean famiSelectStarted=false;
        boolean unfamiSpellStarted=false;
        boolean unfamiSentStarted=false;
        boolean unfamiSelectStarted=false;
        for (HisWord hisWord:hisWords) {
            if(hisWord.isnew){
                newNum++;
                // Unfamiliar words are counted only among new words, yet the exercise flags below
                // split review words by isfami as well.
                if(!hisWord.isfami){
                    newunfamiNum++;
                }
            }else{//wtr word
                wtrNum++;
            }


            // The three blocks share one shape: the exercise flag picks Started or Finished, and
            // isfami picks the familiar or unfamiliar group.
            if(hisWord.isSpelled){//已拼写
                if(hisWord.isfami){
                    famiSpellStarted=true;
                }else{
                    unfamiSpellStarted=true;
                }
            }else{//未拼写
                if(hisWord.isfami){
                    famiSpellFinished=false;
                }else{
                    unfamiSpellFinished=false;
                }
            }

            if(hisWord.isSented){//已例句
                if(hisWord.isfami){
                    famiSentStarted=true;
                }else{
                    unfamiSentStarted=true;
                }
            }else{//未例句
                if(hisWord.isfami){
                    famiSentFinished=false;
                }else{
                    unfamiSentFinished=false;
                }
            }

            if(hisWord.isSelected){//已选择
                if(hisWord.isfami){
                    famiSelectStarted=true;
                }else{
                    unfamiSelectStarted=true;
                }
            }else{//未选择
                if(hisWord.isfami){
                    famiSelectFinished=false;
                }else{
                    unfamiSelectFinished=false;
                }
            }

        }
        studyHistory.newNum=newNum;
        studyHistory.wtrNum=wtrNum;
        studyHistory.newUnfamiNum=newunfamiNum;
        studyHistory.famiSpellFinished=famiSpellFinished;
        studyHistory.famiSentFinished=famiSentFinished;
        studyHistory.famiSelectFinished=famiSelectFinished;
        studyHistory.famiSpellStarted=famiSpellStarted;
        studyHistory.famiSentStarted=famiSentStarted;
        studyHistory.famiSelectStarted=famiSelectStarted;
        studyHistory.unfamiSpellFinished=unfamiSpellFinished;
        studyHistory.unfamiSentFinished=unfamiSentFinished;
        studyHistory.unfamiSelectFinished=unfamiSelectFinished;
        studyHistory.unfamiSpellStarted=unfamiSpellStarted;
        studyHistory.unfamiSentStarted=unfamiSentStarted;
        studyHistory.unfamiSelectStarted=unfamiSelectStarted;
        return studyHistory;
    }

    /**
     * Per-date summary filled by getStudyHistoryByDate; it also reaches PreSubStudyDialog through
     * the tags of the row buttons.
     */
    static class StudyHistory{
        int date;
        int newNum;
        int wtrNum;
        int totalNum;
        boolean famiSpellFinished;
        boolean famiSentFinished;
        boolean famiSelectFinished;
        boolean unfamiSpellFinished;
        boolean unfamiSentFinished;
        boolean unfamiSelectFinished;
        boolean famiSpellStarted;
        boolean famiSentStarted;
        boolean famiSelectStarted;
        boolean unfamiSpellStarted;
        boolean unfamiSentStarted;
        boolean unfamiSelectStarted;
        int newUnfamiNum;
    }


    /**
     * Draws rows from mHistorylist and recycles them, keeping a SubViews holder in each row's tag.
     */
    class HisAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mHistorylist.size();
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
            SubViews subViews;
            if(convertView==null){
                subViews = new SubViews();
                // A new row has its child views looked up once and stored in the tag, so recycled
                // rows skip these lookups.
                convertView= LayoutInflater.from(HistoryActivity.this).inflate(R.layout.item_history, null, false);
                subViews.date = (TextView) convertView.findViewById(R.id.ih_date);
                subViews.spell = (TextView) convertView.findViewById(R.id.ih_spellstate);
                subViews.sent = (TextView) convertView.findViewById(R.id.ih_sentstate);
                subViews.select = (TextView) convertView.findViewById(R.id.ih_selectstate);
                subViews.wtrnum = (TextView) convertView.findViewById(R.id.ih_wtrnum);
                subViews.newnum = (TextView) convertView.findViewById(R.id.ih_newnum);
                subViews.totalnum = (TextView) convertView.findViewById(R.id.ih_totalnum);

                subViews.btnspell = (Button) convertView.findViewById(R.id.ih_btn_spell);
                subViews.btnsent = (Button) convertView.findViewById(R.id.ih_btn_sent);
                subViews.btnselect = (Button) convertView.findViewById(R.id.ih_btn_select);

                // Focus is turned off on the buttons so that a row containing buttons still
                // delivers taps to the list's onItemClick.
                subViews.btnspell.setFocusable(false);
                subViews.btnspell.setClickable(false);
                subViews.btnspell.setFocusableInTouchMode(false);
                subViews.btnsent.setFocusable(false);
                subViews.btnsent.setClickable(false);
                subViews.btnsent.setFocusableInTouchMode(false);
                subViews.btnselect.setFocusable(false);
                subViews.btnselect.setClickable(false);
                subViews.btnselect.setFocusableInTouchMode(false);
                convertView.setTag(subViews);
            }else{
                subViews = (SubViews) convertView.getTag();
            }

            StudyHistory item = mHistorylist.get(position);

            // The listener and tag are set on every bind, so a recycled row's buttons carry the
            // StudyHistory of the position it now shows.
            subViews.btnspell.setOnClickListener(HistoryActivity.this);
            subViews.btnspell.setTag(item);
            subViews.btnsent.setOnClickListener(HistoryActivity.this);
            subViews.btnsent.setTag(item);
            subViews.btnselect.setOnClickListener(HistoryActivity.this);
            subViews.btnselect.setTag(item);
            // The stored int date is split into year, month and day and joined with dashes,
            // without zero padding; a month of 3 prints as 3.
            HisDate _date = WDB.Date_date2ymd(item.date);
            subViews.date.setText(_date.year+"-"+_date.month+"-"+_date.day);

            // Familiar words come only from new words, while every review word is counted as
            // unfamiliar. For example, 10 new words with 4 unfamiliar plus 5 review words give
            // famiNewNum 6 and unfamiNum 9.
            int famiNewNum = item.newNum-item.newUnfamiNum;
            int unfamiNum = item.newUnfamiNum+item.wtrNum;
            boolean famiSpellFinished = item.famiSpellFinished;
            boolean famiSentFinished = item.famiSentFinished;
            boolean famiSelectFinished = item.famiSelectFinished;
            boolean unfamiSpellFinished = item.unfamiSpellFinished;
            boolean unfamiSentFinished = item.unfamiSentFinished;
            boolean unfamiSelectFinished = item.unfamiSelectFinished;

            // An empty group counts as done. This matters when the counts above disagree with the
            // isfami flags, for example when review words are flagged familiar but no new word is.
            if(famiNewNum==0){//没有熟单词
                famiSpellFinished=true;
                famiSentFinished=true;
                famiSelectFinished=true;
            }
            if(unfamiNum==0){//没有不熟单词
                unfamiSpellFinished=true;
                unfamiSentFinished=true;
                unfamiSelectFinished=true;
            }

            // If both groups are done the row shows "all done" in black. If the unfamiliar group
            // is not done it shows "not done" in red, whatever the familiar group's state.
            // Otherwise only familiar words remain, and the text says either that there are no
            // unfamiliar words or that the unfamiliar ones are done.
            if(famiSpellFinished&&unfamiSpellFinished){
                subViews.spell.setText("全部完成");
                subViews.spell.setTextColor(Color.rgb(0,0,0));
            }else if(!unfamiSpellFinished){
                subViews.spell.setText("未完成");
                subViews.spell.setTextColor(Color.rgb(255,0,0));
            }else{//unfami finished.
                if(unfamiNum==0){
                    subViews.spell.setText("无不熟单词");
                }else {
                    subViews.spell.setText("不熟已完成");
                }
                subViews.spell.setTextColor(Color.rgb(0,0,0));
            }

            // Same three-way choice as for spelling, applied to the sentence flags.
            if(famiSentFinished&&unfamiSentFinished){
                subViews.sent.setText("全部完成");
                subViews.sent.setTextColor(Color.rgb(0,0,0));
            }else if(!unfamiSentFinished){
                subViews.sent.setText("未完成");
                subViews.sent.setTextColor(Color.rgb(255, 0, 0));
            }else{//unfami sent finished.
                if(unfamiNum==0){
                    subViews.sent.setText("无不熟单词");
                }else {
                    subViews.sent.setText("不熟已完成");
                }
                subViews.sent.setTextColor(Color.rgb(0,0,0));
            }

            // Same three-way choice again, applied to the selection flags.
            if(famiSelectFinished&&unfamiSelectFinished){
                subViews.select.setText("全部完成");
                subViews.select.setTextColor(Color.rgb(0,0,0));
            }else if(!unfamiSelectFinished){
                subViews.select.setText("未完成");
                subViews.select.setTextColor(Color.rgb(255, 0, 0));
            }else{//unfami select finished.
                if(unfamiNum==0){
                    subViews.select.setText("无不熟单词");
                }else {
                    subViews.select.setText("不熟已完成");
                }
                subViews.select.setTextColor(Color.rgb(0,0,0));
            }

            subViews.wtrnum.setText("复习："+item.wtrNum+"个");
            // The unfamiliar count shown here is newUnfamiNum alone, not the unfamiNum above that
            // also includes review words.
            subViews.newnum.setText("新词："+item.newNum+"个（"+item.newUnfamiNum+"个不熟）");
            subViews.totalnum.setText("共学习："+item.totalNum+"个");

            return convertView;
        }
    }

    /**
     * Holds each row's child views so getView can reuse them through the row tag.
     */
    class SubViews{
        TextView date,wtrnum,newnum,totalnum;
        TextView  spell, sent, select;
        Button btnspell,btnsent,btnselect;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the button id; the tag set in getView supplies that row's StudyHistory.
        // Each dialog reloads the history when dismissed, so the statuses are recomputed from WDB
        // after it closes.
        switch (v.getId()){
            case R.id.ih_btn_spell://拼写
                PreSubStudyDialog.showPreSpell(this, (StudyHistory) v.getTag(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loadHistoryData();
                    }
                });
                break;
            case R.id.ih_btn_sent://例句
                PreSubStudyDialog.showPreSent(this, (StudyHistory) v.getTag(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loadHistoryData();
                    }
                });
                break;
            case R.id.ih_btn_select://选择
                PreSubStudyDialog.showPreSelect(this, (StudyHistory) v.getTag(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loadHistoryData();
                    }
                });
                break;
        }


    }
}
