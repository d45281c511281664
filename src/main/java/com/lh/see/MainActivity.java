/*
 * Home screen. On creation it starts the speaker and crash handler, then installs and opens the
 * word database on a worker thread behind a spinner that cannot be cancelled. When that is done, a
 * Handler marks the database ready, fills the course summary and checks for interrupted study. The
 * chosen course file name is kept in SharedPreferences. When none is stored, updateCourseInfo
 * opens CourseSelectActivity, and onActivityResult saves the pick and refreshes the screen.
 * onDestroy releases the speaker and calls pause_when_appdown on each of the four study
 * activities.
 */
package com.lh.see;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lh.see.utils.CrashHandler;
import com.lh.see.utils.Util;
import com.lh.see.wdb.Speaker;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.WDBInstaller;
import com.lh.see.widget.MyAlertDialog;

import java.io.File;

public class MainActivity extends Activity {

    /**
     * Identifies the course selection result in onActivityResult.
     */
    private static final int REQUEST_CODE_TO_COURSE_SELECT = 1;
    /**
     * Set to true on the UI thread only after Module_init has returned; until then onResume makes
     * no WDB queries.
     */
    private boolean mWDBInited = false;

    private TextView mTVCoursename;
    private TextView mTVTodayWtrnum;
    private TextView mTVProgress;
    private Button mBtnContinue;



    /**
     * Created during field setup on the main thread, so it is bound to the main looper. A message
     * sent from the worker thread therefore runs here, where views may be touched.
     */
    private Handler mOnWDBInitedHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            mWDBInited = true;
            updateCourseInfo();


            checkPause();
        }
    };
    /**
     * Points to the most recently created instance; each onCreate overwrites it.
     */
    public static MainActivity sinstance;

    private PauseHandler mPauseHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must exist before initApp starts the worker, because the init Handler calls checkPause
        // through it.
        mPauseHandler = new PauseHandler(this);
        sinstance = this;
        initUI();
        initApp();
    }






    private void initUI() {
        setContentView(R.layout.act_main);
        mTVCoursename = (TextView) findViewById(R.id.m_tv_coursename);
        mTVTodayWtrnum = (TextView) findViewById(R.id.m_tx_wtrnum);
        mTVProgress = (TextView) findViewById(R.id.m_tx_progress);
        mBtnContinue = (Button) findViewById(R.id.m_btn_continue);

        findViewById(R.id.m_btn_coursechange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnCourseSelect();
            }
        });
        findViewById(R.id.m_btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnStart();
            }
        });
        findViewById(R.id.m_btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPause();
            }
        });
        findViewById(R.id.m_btn_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryActivity.startActivity(MainActivity.this);
            }
        });
        findViewById(R.id.m_btn_dict).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchDialog.showSearchDialog(MainActivity.this, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        updateCourseInfo();
                    }
                });
            }
        });
        findViewById(R.id.m_btn_wtrlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WTRListActivity.startActivity(MainActivity.this);
            }
        });
        findViewById(R.id.m_btn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtraActivity.startActivity(MainActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        // Skipped while the database is still loading; the first resume after onCreate usually
        // comes before the worker finishes, and the init Handler covers that case.
        if (mWDBInited){
            updateCourseInfo();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        deinitApp();

        StudyActivity.pause_when_appdown();
        SentActivity.pause_when_appdown();
        SelectModeActivity.pause_when_appdown();
        SpellActivity.pause_when_appdown();

        super.onDestroy();
    }

    private void onBtnStart() {
        // The course path is the WDB directory joined with the stored file name; its description
        // becomes the title given to PreStudyDialog.
        String coursePath = WDBInstaller.getWDBdir(this)+getDefaultCourseFileName();
        String courseName = WDB.Course_getDesc(coursePath);
        PreStudyDialog dialog = new PreStudyDialog(this,courseName);
        dialog.show();
    }

    private void onBtnCourseSelect() {
        // With an interrupted session the user must confirm first. Confirming clears every pause
        // through Pause_resetPause before course selection opens, and cancelling does nothing.
        if (PauseHandler.isAnyPaused()){
            final MyAlertDialog dlg = new MyAlertDialog(this);
            dlg.setTitle("提示");
            dlg.setMsg("检测到当前有中断的学习过程，若切换课程会清楚中断的学习记录，是否继续切换课程？");
            dlg.addAction("继续切换", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    WDB.Pause_resetPause();//清除中断

                    CourseSelectActivity.startActivity(MainActivity.this,REQUEST_CODE_TO_COURSE_SELECT);

                }
            });
            dlg.addAction("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dlg.show();
        }else{
            CourseSelectActivity.startActivity(this,REQUEST_CODE_TO_COURSE_SELECT);
        }
    }

    private void checkPause() {
        // Only the ignore outcome refreshes the summary here; the other two leave the screen
        // unchanged.
        mPauseHandler.checkPause(new PauseHandler.onPauseHandledListener() {
            @Override
            public void onPauseChoosePostponed() {

            }

            @Override
            public void onPauseDidIgnore() {
                updateCourseInfo();
            }

            @Override
            public void onPauseWillContinue() {

            }
        });
    }

    public void initApp(){
        Speaker.getInstance().init(this);
        CrashHandler.getInstance().init(getApplicationContext());


        // The spinner cannot be cancelled, by back or by touching outside, so nothing on this
        // screen is used until the database is loaded.
        final ProgressDialog dlg = new ProgressDialog(this);
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("请稍后");
        dlg.setMessage("正在加载词库");
        dlg.show();
        // 为了不阻塞UI线程,所有的数据库操作放到异步执行
        new Thread(new Runnable() {
            @Override
            public void run() {
                // installWDB must finish before Module_init opens the directory; only then is the
                // Handler told that the database is ready.
                WDBInstaller.installWDB(MainActivity.this);
                WDB.Module_init(WDBInstaller.getWDBdir(MainActivity.this));//初始化模块，才能使用db;

                mOnWDBInitedHandler.sendEmptyMessage(0);
                dlg.dismiss();


            }
        }).start();



        // Statistics setup runs on the UI thread right away, without waiting for the database
        // worker.
        StatService.setForTv(this, false);
        StatService.setDebugOn(false);
        StatService.enableDeviceMac(this,false);
        StatService.setAppKey("YOUR_BAIDU_MOBSTAT_APP_KEY");
        StatService.start(this);


    }

    private void deinitApp() {
        Speaker.getInstance().deinit();
    }

    /**
     * With no stored course it opens course selection instead; the views are filled later, once
     * onActivityResult saves the pick. Otherwise it loads the course into WDB and shows progress
     * as total minus remaining: 500 total and 380 remaining shows 120/500.
     */
    public void updateCourseInfo() {
        String courseFileFullName = getDefaultCourseFileName();
        if (courseFileFullName==null){
            CourseSelectActivity.startActivity(this,REQUEST_CODE_TO_COURSE_SELECT);
        }else{
            String path = WDBInstaller.getWDBdir(this)+courseFileFullName;
            Util.log("path = "+path);
            Util.log("exists = "+new File(path).exists());
            WDB.Course_loadCou(WDBInstaller.getWDBdir(this)+courseFileFullName);
            int totalNum = WDB.Course_getTotalCouWordNum();
            int remainNum = WDB.Course_getRemainCouWordNum();
            int learnedNum = totalNum-remainNum;
            int todoWtrnum = WDB.WTR_getTodayWTRs().length;// 今日需复习单词数
            String coursePath = WDBInstaller.getWDBdir(this)+courseFileFullName;
            String courseName = WDB.Course_getDesc(coursePath);
            mTVCoursename.setText("当前课程: "+courseName);
            mTVTodayWtrnum.setText("今日需复习: "+todoWtrnum);
            mTVProgress.setText("进度: "+learnedNum+"/"+totalNum);

            // The continue button stays in the layout but is shown only while some study session
            // is paused.
            if (PauseHandler.isAnyPaused()){//有中断
                mBtnContinue.setVisibility(View.VISIBLE);
            }else{
                mBtnContinue.setVisibility(View.INVISIBLE);
            }


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_TO_COURSE_SELECT:
                // data can be null when the selection screen closes without a result. In that
                // case, as with a missing extra, the stored course is kept. resultCode is not
                // checked.
                String courseFileFullName = data == null ? null : data.getStringExtra("CourseFileName");
                if (courseFileFullName!=null){
                    setDefaultCourseFileName(courseFileFullName);
                    updateCourseInfo();
                }
                break;
        }

    }

    /**
     * Returns null until a course has been chosen; updateCourseInfo relies on that null to open
     * course selection.
     */
    private String getDefaultCourseFileName() {
        SharedPreferences sp = getSharedPreferences("lh.see",MODE_PRIVATE);
        return sp.getString("DefaultCourseFileName",null);
    }
    private void setDefaultCourseFileName(String courseFileFullName){
        SharedPreferences sp = getSharedPreferences("lh.see",MODE_PRIVATE);
        SharedPreferences.Editor editor =  sp.edit();
        editor.putString("DefaultCourseFileName",courseFileFullName);
        // commit writes synchronously, so the new name is stored before updateCourseInfo reads it
        // back.
        editor.commit();
    }
}
