/*
 * A pre-study dialog for one course: it shows today's review count and course progress and lets
 * the user pick how many new words to study, in steps of 10. That choice is capped by the words
 * left in the course, by 200, and, for unpaid users, by the free daily quota. The choice is kept
 * in SharedPreferences as the next default. onCreate must finish, which sets up the views and
 * mMaxNewNum, before the button handlers can run. Start passes through PauseHandler, then begins a
 * WDB study session and opens StudyActivity.
 */
package com.lh.see;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lh.see.wdb.Payment;
import com.lh.see.wdb.WDB;
import com.lh.see.widget.MyAlertDialog;

public class PreStudyDialog extends Dialog
{
	private Context mctx;
	private String mCourseName;
	private TextView mTVCourseName;
	private TextView mTVProgress;
	private TextView mTVWTRNum;
	private TextView mTVNewNum;
	private TextView mTVTotalNum;
	private TextView mTVPayInfo;
	private Button mBTNPay;
	
	/**
	 * Requested new-word count; setupNewNumBar and onBtnNewNumAdd clamp it to mMaxNewNum, and
	 * onBtnNewNumDec floors it at 0.
	 */
	private int mNewNum;
	/**
	 * Upper limit computed by setupNewNumBar and used by onBtnNewNumAdd.
	 */
	private int mMaxNewNum;
	
	private PauseHandler mPauseHandler;
	
	public static void showPreStudyDialog(Context ctx, String courseName)
	{
		PreStudyDialog newDlg = new PreStudyDialog(ctx, courseName);
		newDlg.show();
	}
	
	public PreStudyDialog(Context ctx, String courseName)
	{
		super(ctx);
		mctx = ctx;
		mCourseName = courseName;
		mPauseHandler = new PauseHandler(mctx);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
    
        // requestWindowFeature must run before initUI calls setContentView, since Android rejects
        // window features once content is added.
        setCancelable(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initUI();
        initWindow();
        
        // These fill the views found in initUI, so they must come after it.
        setupNewNumBar();
        setupCourseInfo();
        setupPayInfo();
	}
	
	public void initWindow()
	{
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		Display d = dialogWindow.getWindowManager().getDefaultDisplay();
		// Sizes the dialog to 90% of the display; a 1080x1920 screen gives 972x1728.
		lp.width = (int) (d.getWidth()*0.9);
		lp.height = (int) (d.getHeight()*0.9);
		dialogWindow.setAttributes(lp);
	}
	
	private void initUI()
	{
		setContentView(R.layout.dlg_prestudy);
		mTVCourseName = (TextView)findViewById(R.id.psd_tx_course);
		mTVNewNum = (TextView)findViewById(R.id.psd_tx_newnum);
		mTVPayInfo = (TextView)findViewById(R.id.psd_tx_payinfo);
		mTVProgress = (TextView)findViewById(R.id.psd_tx_progress);
		mTVTotalNum = (TextView)findViewById(R.id.psd_tx_total);
		mTVWTRNum = (TextView)findViewById(R.id.psd_tx_wtrnum);
		mBTNPay = (Button)findViewById(R.id.psd_btn_pay);

		findViewById(R.id.psd_btn_start).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBtnStart();
			}
		});
		findViewById(R.id.psd_btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		findViewById(R.id.psd_btn_reset_course).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBtnReset();
			}
		});
		findViewById(R.id.psd_btn_newnumadd).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBtnNewNumAdd();
			}
		});
		findViewById(R.id.psd_btn_newnumdec).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBtnNewNumDec();
			}
		});
		findViewById(R.id.psd_btn_pay).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBtnPay();
			}
		});
	}
	
	private void setupCourseInfo()
	{
		int wtrNum = WDB.WTR_getTodayWTRs().length;
		int totNum = WDB.Course_getTotalCouWordNum();
		// Studied words are the total minus those remaining; with 3000 total and 2400 remaining
		// this shows 600/3000.
		int progressNum = totNum - WDB.Course_getRemainCouWordNum();
		mTVWTRNum.setText("今日需复习："+wtrNum);
		mTVProgress.setText("进度："+progressNum+"/"+totNum);
		mTVCourseName.setText(mCourseName);
	}
	
	private void setupPayInfo()
	{
		if (Payment.isPayed(mctx))
		{
			mTVPayInfo.setVisibility(View.GONE);
			mBTNPay.setVisibility(View.GONE);
		}
		else
		{
			// The free quota left today is the daily maximum minus new words already studied
			// today.
			int lmNewNum = Payment.MAX_TODAY_FREENEWNUM - WDB.History_getTodayNewNum();
			String info = "免费用户每天只能背最多"+Payment.MAX_TODAY_FREENEWNUM
					+"个新单词。今日您还可背"+lmNewNum+"个新单词，点击右侧购买解除限制，或查看免费解锁的方法。";
			mTVPayInfo.setText(info);
		}
	}
	
	private void setupNewNumBar()
	{
		// The cap is the smallest of 200, the remaining course words and, if unpaid, the free
		// quota left. With 120 remaining and 30 quota left, the max is 30, so a saved default of
		// 50 shows as 30.
		int lmMaxNewNum = 200;
		if (lmMaxNewNum > WDB.Course_getRemainCouWordNum())
			lmMaxNewNum = WDB.Course_getRemainCouWordNum();
		if (!Payment.isPayed(mctx))
		{
			int lmNewNum = Payment.MAX_TODAY_FREENEWNUM - WDB.History_getTodayNewNum();
			if (lmMaxNewNum > lmNewNum) lmMaxNewNum = lmNewNum;
		}
		mMaxNewNum = lmMaxNewNum;
		
		mNewNum = getDefaultNewNum();
		if (mNewNum > mMaxNewNum)
			mNewNum = mMaxNewNum;
		
		int wtrNum = WDB.WTR_getTodayWTRs().length;
		int totNum = mNewNum + wtrNum;
		mTVNewNum.setText("本次新词数："+mNewNum);
		mTVTotalNum.setText("本次共需背："+totNum);
	}
	
	
	private void onBtnNewNumAdd()
	{
		// If max is 45 and the count is 40, adding gives 50, which is clamped to 45. The clamped
		// value is saved as the next default.
		mNewNum+=10;
		if (mNewNum > mMaxNewNum)
			mNewNum = mMaxNewNum;
		setDefaultNewNum(mNewNum);
		
		mTVNewNum.setText("本次新词数："+mNewNum);
		int wtrNum = WDB.WTR_getTodayWTRs().length;
		int totNum = mNewNum + wtrNum;
		mTVTotalNum.setText("本次共需背："+totNum);
	}
	
	private void onBtnNewNumDec()
	{
		// The count drops by 10 per tap and never goes below 0.
		mNewNum-=10;
		if (mNewNum < 0)
			mNewNum = 0;
		setDefaultNewNum(mNewNum);
		
		mTVNewNum.setText("本次新词数："+mNewNum);
		int wtrNum = WDB.WTR_getTodayWTRs().length;
		int totNum = mNewNum + wtrNum;
		mTVTotalNum.setText("本次共需背："+totNum);
	}
	
	private void onBtnStart()
	{
		// checkPause reports whether it handled a pause. If it did, the listener decides what
		// happens: continuing dismisses, ignoring starts study, and postponing leaves the dialog
		// open.
		boolean paused = mPauseHandler.checkPause(new PauseHandler.onPauseHandledListener()
		{
			@Override
			public void onPauseWillContinue()
			{
				dismiss();
			}
			
			@Override
			public void onPauseDidIgnore()
			{
				startStudy();
			}

			@Override
			public void onPauseChoosePostponed()
			{
			}
		});
		
		if (! paused) startStudy();
	}
	
	private void startStudy()
	{
		int lmNewNum = mNewNum;
		int wtrNum = WDB.WTR_getTodayWTRs().length;
		int totNum = lmNewNum + wtrNum;
		
		// With no new words chosen and no reviews due, the dialog stays open and only an alert is
		// shown.
		if (totNum == 0)
		{
			MyAlertDialog.showAlert(mctx, "提示", "\"无可学单词！\"");
			return;
		}
		
		// A new study module is prepared before starting with the chosen count. The cast assumes
		// the dialog was created with an Activity context.
		WDB.Module_newStudy();
		if (WDB.Study_start(lmNewNum))
			StudyActivity.startActivity((Activity) mctx, WDB.Date_getTodayDate());
		else
			MyAlertDialog.showAlert(mctx, "错误！", "课程数据损坏无法开始学习，请重启本软件若仍然失败请重装本软件！");
		
		// Reached on both success and failure, so the dialog closes either way.
		dismiss();
	}
	
	private void onBtnReset()
	{
		MyAlertDialog dlg = new MyAlertDialog(mctx);
		dlg.setTitle("您确定要重置课程吗？");
		dlg.setMsg("重置课程会从头开始学习本课程的单词，重置课程不会影响复习列表和学习记录以及您对单词的注释和添加的易混淆词，是否重置课程\""+mCourseName+"\"？");
		dlg.addAction("是", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// After the reset, the limits and statistics are recomputed here and the main
				// screen's course info is refreshed.
				WDB.Course_resetCourse();
				setupNewNumBar();
				setupCourseInfo();
				MyAlertDialog.showAlert(mctx, "提示", "已将课程\""+mCourseName+"\"重置");
				MainActivity.sinstance.updateCourseInfo();
			}
		});
		dlg.addAction("否", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		dlg.show();
	}
	
	private void onBtnPay()
	{
		// Casting requires the context to be an Activity.
		PayActivity.startActivity((Activity) mctx);
		dismiss();
	}
    
    private int getDefaultNewNum()
    {
    	// getDefaultNewNum and setDefaultNewNum share the same file name and key. The default is
    	// 50 when nothing has been saved yet.
    	SharedPreferences sp = mctx.getSharedPreferences("DefaultNewNumSP", Context.MODE_PRIVATE);
    	return sp.getInt("DefaultNewNum", 50);
    }
    
    private void setDefaultNewNum(int num)
    {
    	SharedPreferences.Editor editor = mctx.getSharedPreferences("DefaultNewNumSP", Context.MODE_PRIVATE).edit();
    	editor.putInt("DefaultNewNum", num);
    	// commit writes synchronously, so the saved value is on disk before the UI updates.
    	editor.commit();
    }
}
