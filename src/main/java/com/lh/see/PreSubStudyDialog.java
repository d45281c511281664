/*
 * Shows a centred pre-study dialog for one day's study history in one of three study types, then
 * starts that type's activity for the familiar or the unfamiliar words. One of the static show
 * methods builds the dialog and sets the history and type before show(), so onCreate's loaddata()
 * finds them set. The start buttons pass through PauseHandler, then start(), which asks for
 * confirmation when that part is already finished, then dostart(), which prepares the WDB module
 * and launches the activity. navigate_to_other_mode runs after a mode finishes and offers the
 * remaining modes through these dialogs.
 */
package com.lh.see;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lh.see.HistoryActivity.StudyHistory;
import com.lh.see.wdb.HisDate;
import com.lh.see.wdb.WDB;
import com.lh.see.widget.MyAlertDialog;

public class PreSubStudyDialog extends Dialog {
    /**
     * Display names for each study type, used by start() to build the confirmation message.
     */
    public final static String STUDY_TYPENAME_SPELL= "拼写模式";
    public final static String STUDY_TYPENAME_SENT= "例句模式";
    public final static String STUDY_TYPENAME_SELECT= "联想模式";

    //mStudyType
    private final static int STUDY_TYPE_SPELL= 0;
    private final static int STUDY_TYPE_SENT= 1;
    private final static int STUDY_TYPE_SELECT= 2;
    /**
     * The day's record that drives the counts, the finished flags and the date passed to WDB and
     * to the study activities; loaddata() assumes it is non-null.
     */
    private StudyHistory mHistory;

    private int mStudyType;
    private Context mctx;
    private PauseHandler mPauseHandler;

    private TextView mTVTitle;
    private TextView mTVDate;
    private TextView mTVwtrnum;
    private TextView mTVnewnum;
    private TextView mTVtotalnum;
    private TextView mTVunfaminum;
    private TextView mTVfaminum;

    private TextView mTVunfamistate;
    private TextView mTVfamistate;

    private Button mBtnStartUnFami;
    private Button mBtnStartFami;

    /**
     * Sets the history and type before show(), because onCreate (and with it loaddata) runs during
     * show(); setting them afterwards would let loaddata read a null history. A null listener
     * leaves the dialog with no dismiss listener.
     */
    public static void showPreSpell(Context ctx, StudyHistory history, OnDismissListener listener) {
        PreSubStudyDialog dlg= new PreSubStudyDialog(ctx);
        dlg.mHistory= history;
        dlg.mStudyType= STUDY_TYPE_SPELL;
        if (listener != null) {
            dlg.setOnDismissListener(listener);
        }
        dlg.show();
    }

    public static void showPreSent(Context ctx, StudyHistory history, OnDismissListener listener) { PreSubStudyDialog dlg= new PreSubStudyDialog(ctx);
        dlg.mHistory= history;
        dlg.mStudyType= STUDY_TYPE_SENT;
        if (listener != null) {
            dlg.setOnDismissListener(listener);
        }
        dlg.show();
    }

    public static void showPreSelect(Context ctx, StudyHistory history, OnDismissListener listener) {
        PreSubStudyDialog dlg= new PreSubStudyDialog(ctx);
        dlg.mHistory= history;
        dlg.mStudyType= STUDY_TYPE_SELECT;
        if (listener != null) {
            dlg.setOnDismissListener(listener);
        }
        dlg.show();
    }

    /**
     * Because initUI() calls setContentView, the no-title feature must be requested before it,
     * since Android rejects feature requests once content is added. The type and history are not
     * known yet here, so no data is bound until onCreate.
     */
    public PreSubStudyDialog(Context ctx) {
        super(ctx);
        setCancelable(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mctx= ctx;
        mPauseHandler= new PauseHandler(mctx);

        initUI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();

        loaddata();
    }

    /**
     * Sizes the dialog to 90% of the display in each direction, e.g. a 1080x1920 display gives a
     * 972x1728 window. It runs in onCreate, after the window exists.
     */
    public void initWindow() {
        Window dialogWindow= getWindow();
        WindowManager.LayoutParams lp= dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER); // 居中显示
        Display d = dialogWindow.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        lp.width = (int) (d.getWidth() * 0.9); // 宽度为屏幕的90%
        lp.height = (int) (d.getHeight() * 0.9); // 高度为屏幕的90%
        dialogWindow.setAttributes(lp);
    }

    /**
     * Finds the views and wires the two start buttons and the cancel button; cancel only
     * dismisses, so any dismiss listener set by the show methods still fires.
     */
    private void initUI() {
        setContentView(R.layout.dlg_presubstudy);

        mTVTitle= (TextView) findViewById(R.id.title);
        mTVDate= (TextView)findViewById(R.id.pss_tx_date);
        mTVwtrnum= (TextView)findViewById(R.id.pss_tx_wtrnum);
        mTVnewnum= (TextView)findViewById(R.id.pss_tx_newnum);
        mTVtotalnum= (TextView)findViewById(R.id.pss_tx_totalnum);
        mTVunfaminum= (TextView)findViewById(R.id.pss_tx_unfaminum);
        mTVfaminum= (TextView)findViewById(R.id.pss_tx_faminum);

        mTVunfamistate= (TextView)findViewById(R.id.pss_tx_unfamistat);
        mTVfamistate= (TextView)findViewById(R.id.pss_tx_famistat);

        mBtnStartUnFami= (Button)findViewById(R.id.pss_btn_startunfami);
        mBtnStartFami= (Button)findViewById(R.id.pss_btn_startfami);

        mBtnStartUnFami.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnStartUnfami();
            }
        });
        mBtnStartFami.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnStartfami();
            }
        });
        findViewById(R.id.pss_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreSubStudyDialog.this.dismiss();
            }
        });
    }

    /**
     * Fills the title and counts from mHistory and mStudyType, then sets the state labels and
     * enables or disables the start buttons.
     */
    private void loaddata() {
        switch (mStudyType) {
            case STUDY_TYPE_SPELL:
                mTVTitle.setText("准备拼写模式");
                break;
            case STUDY_TYPE_SENT:
                mTVTitle.setText("准备例句模式");
                break;
            case STUDY_TYPE_SELECT:
                mTVTitle.setText("准备联想模式");
                break;
        }

        // Familiar words are the new words not marked unfamiliar; unfamiliar words are the
        // unfamiliar new words plus wtrNum. E.g. newNum 20, newUnfamiNum 5, wtrNum 8 gives 15
        // familiar and 13 unfamiliar.
        int fmnum= mHistory.newNum- mHistory.newUnfamiNum;
        int unfminum= mHistory.newUnfamiNum+ mHistory.wtrNum;
        HisDate hd= WDB.Date_date2ymd(mHistory.date);
        mTVDate.setText("速记历史："+ hd.year+ "-"+ hd.month+ "-"+ hd.day);
        mTVwtrnum.setText("复习："+ mHistory.wtrNum+ "个");
        mTVnewnum.setText("新词："+ mHistory.newNum+ "个");
        mTVtotalnum.setText("共背："+ mHistory.totalNum+ "个");
        mTVunfaminum.setText("不熟单词："+ unfminum+ "个");
        mTVfaminum.setText("熟悉单词："+ fmnum+ "个");

        boolean isFamiFinished= false;
        boolean isUnfamiFinished= false;
        switch (mStudyType) {
            case STUDY_TYPE_SPELL:
                isFamiFinished= mHistory.famiSpellFinished;
                isUnfamiFinished= mHistory.unfamiSpellFinished;
                break;
            case STUDY_TYPE_SENT:
                isFamiFinished= mHistory.famiSentFinished;
                isUnfamiFinished= mHistory.unfamiSentFinished;
                break;
            case STUDY_TYPE_SELECT:
                isFamiFinished= mHistory.famiSelectFinished;
                isUnfamiFinished= mHistory.unfamiSelectFinished;
                break;
        }

        // Only the unfinished unfamiliar state is drawn in red; every other state text is black.
        if (isFamiFinished) {
            mTVfamistate.setText("熟悉已完成");
            mTVfamistate.setTextColor(Color.rgb(0, 0, 0));
        } else {
            mTVfamistate.setText("熟悉未完成");
            mTVfamistate.setTextColor(Color.rgb(0, 0, 0));
        }

        if (isUnfamiFinished) {
            mTVunfamistate.setText("不熟已完成");
            mTVunfamistate.setTextColor(Color.rgb(0, 0, 0));
        } else {
            mTVunfamistate.setText("不熟未完成");
            mTVunfamistate.setTextColor(Color.rgb(255, 0, 0));
        }

        // A zero count overrides the finished or unfinished text set above and disables that start
        // button, so start() is never reached for an empty group.
        if (fmnum == 0) {
            mTVfamistate.setText("不用学习");
            mTVfamistate.setTextColor(Color.rgb(0, 0, 0));
            mBtnStartFami.setEnabled(false);
        }
        if (unfminum == 0) {
            mTVunfamistate.setText("不用学习");
            mTVunfamistate.setTextColor(Color.rgb(0, 0, 0));
            mBtnStartUnFami.setEnabled(false);
        }
    }

    /**
     * When checkPause returns false the unfamiliar study starts at once; otherwise the outcome is
     * left to the callbacks: ignoring the pause starts it, continuing dismisses this dialog, and
     * postponing leaves the dialog open with nothing done.
     */
    private void onBtnStartUnfami() {
        if (!mPauseHandler.checkPause(new PauseHandler.onPauseHandledListener() {
            @Override
            public void onPauseDidIgnore() {
                start(false);
            }

            @Override
            public void onPauseWillContinue() {
                PreSubStudyDialog.this.dismiss();
            }

            @Override
            public void onPauseChoosePostponed() {
                ;
            }
        })) {
            start(false);
        }
    }

    /**
     * Same flow as onBtnStartUnfami, but starts the familiar group.
     */
    private void onBtnStartfami() {
        if (!mPauseHandler.checkPause(new PauseHandler.onPauseHandledListener() {
            @Override
            public void onPauseDidIgnore() {
                start(true);
            }

            @Override
            public void onPauseWillContinue() {
                PreSubStudyDialog.this.dismiss();
            }

            @Override
            public void onPauseChoosePostponed() {
                ;
            }
        })) {
            start(true);
        }
    }

    /**
     * Reads the finished flag for the chosen group and study type. An unknown type gets an empty
     * name and counts as unfinished, so it goes straight to dostart.
     */
    private void start(final boolean isfami) {
        String famistat, typename;
        if (isfami) {
            famistat= "熟悉";
        }
        else {
            famistat= "不熟";
        }

        boolean isfinished= false;
        switch (mStudyType) {
            case STUDY_TYPE_SPELL:
                typename= STUDY_TYPENAME_SPELL;
                isfinished= isfami ? mHistory.famiSpellFinished : mHistory.unfamiSpellFinished;
                break;
            case STUDY_TYPE_SENT:
                typename= STUDY_TYPENAME_SENT;
                isfinished= isfami ? mHistory.famiSentFinished : mHistory.unfamiSentFinished;
                break;
            case STUDY_TYPE_SELECT:
                typename= STUDY_TYPENAME_SELECT;
                isfinished= isfami ? mHistory.famiSelectFinished : mHistory.unfamiSelectFinished;
                break;
            default:
                typename= "";
                break;
        }

        // A finished group needs confirmation: the restart action calls dostart with isnewstart
        // false, while cancel does nothing and leaves this dialog open.
        if (isfinished) {
            String msg;
            msg= "该日\""+ famistat+ "\"单词已完成\""+ typename+ "\"，"
                    +"可以重新进行该日\""+ famistat+ "\"单词的\""+ typename+ "\"";

            MyAlertDialog dlgrefam= new MyAlertDialog(mctx);
            dlgrefam.setTitle("已完成过！");
            dlgrefam.setMsg(msg);
            dlgrefam.addAction("重新开始", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dostart(isfami, false);
                }
            });
            dlgrefam.addAction("取消", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                }
            });
            dlgrefam.show();
        }
        else {
            dostart(isfami, true);
        }
    }

    /**
     * Each case first calls the WDB Module_new method for its type and then its start call with
     * the group, the new-start flag and the history date; only a true result launches the
     * activity. The context is cast to Activity, so the dialog must have been created with an
     * Activity. The dialog is dismissed on success and failure alike, which runs any dismiss
     * listener.
     */
    private void dostart(boolean isfami, boolean isnewstart) {
        switch (mStudyType) {
            case STUDY_TYPE_SPELL:
                WDB.Module_newSpell();
                if (WDB.Spell_start(isfami, isnewstart, mHistory.date)) {
                    SpellActivity.startActivity((Activity)mctx, mHistory.date);
                }
                else {
                    MyAlertDialog.showAlert(mctx, "提示", "错误，请重启本软件若仍然失败请重装本软件！");
                }
                break;
            case STUDY_TYPE_SENT:
                WDB.Module_newSent();
                if (WDB.Sent_start(isfami, isnewstart, mHistory.date)) {
                    SentActivity.startActivity((Activity)mctx, mHistory.date);
                }
                else {
                    MyAlertDialog.showAlert(mctx, "提示", "错误，请重启本软件若仍然失败请重装本软件！");
                }
                break;
            case STUDY_TYPE_SELECT:
                WDB.Module_newSelect();
                if (WDB.Select_start(isfami, isnewstart, mHistory.date)) {
                    SelectModeActivity.startActivity((Activity)mctx, mHistory.date);
                }
                else {
                    MyAlertDialog.showAlert(mctx, "提示", "错误，请重启本软件若仍然失败请重装本软件！");
                }
                break;
        }

        dismiss();
    }

    /**
     * Identifies which mode just finished for navigate_to_other_mode; WORK_MODE_STUDY only
     * supplies the message label and never rules out a mode.
     */
    public enum WORK_MODE {
        WORK_MODE_STUDY,
        WORK_MODE_SPELL,
        WORK_MODE_SENT,
        WORK_MODE_SELECT,
    }

    /**
     * Called with the activity of the mode that just finished; every path ends by finishing that
     * activity, either on dismiss, through the exit button or through the dismiss of a pre-study
     * dialog it opens.
     */
    public static void navigate_to_other_mode(final Activity act, WORK_MODE mode_finished, int date) {
        String tipmsg= "";
        switch (mode_finished) {
            case WORK_MODE_SPELL:
                tipmsg= "\"拼写模式\"";
                break;
            case WORK_MODE_SENT:
                tipmsg= "\"例句模式\"";
                break;
            case WORK_MODE_SELECT:
                tipmsg= "\"联想模式\"";
                break;
            case WORK_MODE_STUDY:
                tipmsg= "\"速记模式\"";
                break;
        }

        // no date: nothing else to offer, just finish
        if (date == 0) {
            MyAlertDialog dlg= new MyAlertDialog(act);
            dlg.setTitle("恭喜！");
            dlg.setMsg(tipmsg+ "完成！");
            dlg.addAction("确定", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                }
            });
            dlg.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    act.finish();
                }
            });
            dlg.setCancelable(false);
            dlg.show();
            return ;
        }

        // The history is looked up again by date so the finished flags reflect the mode just
        // completed; the code assumes the lookup returns a record.
        final StudyHistory history= HistoryActivity.getStudyHistoryByDate(date);

        int unfminum= history.newUnfamiNum+ history.wtrNum;

        // A mode is offered only when there are unfamiliar words, its unfamiliar part is not
        // finished, and it is not the mode just finished; the familiar flags are not checked. E.g.
        // after spell with unfminum 13 and sent already finished, only select remains.
        boolean can_spell= !(unfminum == 0 || history.unfamiSpellFinished || mode_finished == WORK_MODE.WORK_MODE_SPELL);
        boolean can_sent= !(unfminum == 0 || history.unfamiSentFinished || mode_finished == WORK_MODE.WORK_MODE_SENT);
        boolean can_select= !(unfminum == 0 || history.unfamiSelectFinished || mode_finished == WORK_MODE.WORK_MODE_SELECT);
        // With nothing left to offer, a non-cancelable congratulation finishes the activity when
        // dismissed.
        if (!can_spell && !can_sent && !can_select) {
            MyAlertDialog dlg= new MyAlertDialog(act);
            dlg.setTitle(tipmsg+ "完成！");
            dlg.setMsg("恭喜您已完成该日所有的任务！");
            dlg.addAction("确定", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                }
            });
            dlg.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    act.finish();
                }
            });
            dlg.setCancelable(false);
            dlg.show();
            return ;
        }

        // Builds one action per available mode, joining their names with the separator into
        // tx_started for the message, e.g. spell and select give the two quoted names joined by
        // the separator.
        MyAlertDialog dlg= new MyAlertDialog(act);
        dlg.setTitle(tipmsg+ "完成！");
        String tx_started= "";

        if (can_spell) {
            tx_started= tx_started+ "\"拼写模式\"";
            dlg.addAction("继续开始"+ "\"拼写模式\"", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The pre-study dialog's dismiss finishes the activity, whether the user
                    // starts the study, cancels or is blocked by an error alert in dostart.
                    PreSubStudyDialog.showPreSpell(act, history, new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            act.finish();
                        }
                    });
                }
            });
        }
        if (can_sent) {
            tx_started= tx_started+ (tx_started.length() != 0 ? "、" : "");
            tx_started= tx_started+ "\"例句模式\"";
            dlg.addAction("继续开始"+ "\"例句模式\"", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    PreSubStudyDialog.showPreSent(act, history, new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            act.finish();
                        }
                    });
                }
            });
        }
        if (can_select) {
            tx_started= tx_started+ (tx_started.length() != 0 ? "、" : "");
            tx_started= tx_started+ "\"联想模式\"";
            dlg.addAction("继续开始"+ "\"联想模式\"", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    PreSubStudyDialog.showPreSelect(act, history, new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            act.finish();
                        }
                    });
                }
            });
        }

        // Exit finishes the activity directly, because the dismiss listener below does nothing.
        dlg.addAction("直接退出", new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                act.finish();
            }
        });

        dlg.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
            }
        });
        dlg.setMsg("您可以继续进行其他模式学习("+ tx_started+ ")，若暂不进行其他模式的学习"
                +"日后可在\"速记历史\"中在本日学习记录所在行点击相应按钮开始该日起他模式的学习");
        // Non-cancelable, so the back key cannot close the dialog while leaving the finished
        // activity open; the user must pick one of the actions.
        dlg.setCancelable(false);
        dlg.show();
    }
}
