/*
 * Shows whether the app has been bought and how many free new words remain today. It links to the
 * purchase and free-unlock screens, shows help dialogs and backs up or restores user data via
 * DataBackuper. updateUI runs in onCreate and again in every onResume, so returning from
 * PayActivity shows the current status. A restore takes three steps: a confirm dialog, then a
 * BackupFileChooser at the external storage root, then onRestorePathSelected. After a good import,
 * that last step resets the paused session and reinitialises the app through
 * MainActivity.sinstance.
 */
package com.lh.see;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lh.see.wdb.DataBackuper;
import com.lh.see.wdb.Payment;
import com.lh.see.wdb.WDB;
import com.lh.see.widget.BackupFileChooser;
import com.lh.see.widget.MyAlertDialog;

import java.io.File;

public class ExtraActivity extends Activity implements View.OnClickListener {
	private TextView mTVPayinfo;
	private Button mBtnPay;
	private Button mBtnFreeGet;

	/**
	 * Starts the screen without expecting a result.
	 */
	public static void startActivity(Activity a) {
		Intent it = new Intent(a, ExtraActivity.class);
		a.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		updateUI();
	}

	private void initUI() {
		setContentView(R.layout.act_extra);
		mTVPayinfo = (TextView) findViewById(R.id.e_tx_payinfo);
		mBtnPay = (Button) findViewById(R.id.e_btn_pay);
		mBtnPay.setOnClickListener(this);
		mBtnFreeGet = (Button) findViewById(R.id.e_btn_freeget);
		mBtnFreeGet.setOnClickListener(this);
		findViewById(R.id.e_btn_backup).setOnClickListener(this);
		findViewById(R.id.e_btn_restore).setOnClickListener(this);
		findViewById(R.id.e_btn_cancel).setOnClickListener(this);
		findViewById(R.id.e_btn_studyhelp).setOnClickListener(this);
		findViewById(R.id.e_btn_histhelp).setOnClickListener(this);
		findViewById(R.id.e_btn_wtrlisthelp).setOnClickListener(this);
		findViewById(R.id.e_btn_dicthelp).setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the pay status and today's quota after returning from PayActivity or another
		// screen.
		updateUI();
	}

	private void updateUI() {
		boolean payed = Payment.isPayed(this);
		// A paid user gets the thank-you text; the pay button is removed from the layout (GONE)
		// and the free-unlock button is hidden but keeps its space.
		if (payed) {
			mTVPayinfo.setText("您已购买，谢谢您的支持！");
			mBtnPay.setVisibility(View.GONE);
			mBtnFreeGet.setVisibility(View.INVISIBLE);
		} else {
			// Remaining quota is the free limit minus today's new words from history; for example,
			// a limit of 20 with 5 learned today leaves 15.
			int remain = Payment.MAX_TODAY_FREENEWNUM
					- WDB.History_getTodayNewNum();
			mTVPayinfo.setText("免费用户每天只能背最多" + Payment.MAX_TODAY_FREENEWNUM
					+ "个新单词。今日您还可背" + remain
					+ "个新单词，点击右侧购买解除限制，或查看免费解锁的方法。");
		}
	}

	@Override
	public void onClick(View v) {
		// Every button registered in initUI shares this listener and is routed by view id; any
		// other id falls through and does nothing.
		switch (v.getId()) {
		case R.id.e_btn_pay:
			onBtnPay();
			break;
		case R.id.e_btn_cancel:
			onBtnCancel();
			break;
		case R.id.e_btn_backup:
			onBtnBackup();
			break;
		case R.id.e_btn_restore:
			onBtnRestore();
			break;
		case R.id.e_btn_freeget:
			onBtnFreeget();
			break;
		case R.id.e_btn_studyhelp:
			onBtnStudyHelp();
			break;
		case R.id.e_btn_histhelp:
			onBtnHistHelp();
			break;
		case R.id.e_btn_wtrlisthelp:
			onBtnWTRHelp();
			break;
		case R.id.e_btn_dicthelp:
			onBtnDictHelp();
			break;
		}
	}

	/**
	 * Each help text is shown through MyAlertDialog.showAlert with its own title.
	 */
	private void showhelp(String title, String msg) {
		MyAlertDialog.showAlert(this, title, msg);
	}

	private void onBtnFreeget() {
		PayActivity.showFreeHelpDialog(this);
	}

	private void onBtnStudyHelp() {
		String msg = "    每次开始速记学习的单词来源有两个：1.所选择的课程中随机挑选指定的若干个新单词。2.单词复习表中今日所需复习的单词。"
				+ "\n" + "    速记过程中请果断选择是否记得每一个出现的单词若不记得或者记忆错误会将该单词加入到复习单词表中指定复习计划，按照记忆曲线不断重复出现该单词。";
		showhelp("速记模式介绍", msg);
	}

	private void onBtnHistHelp() {
		String msg = "    速记历史中记录了每日进行速记学习过的单词，在速记历史中可以进行单词的拼写模式、例句模式和联想模式。";
		showhelp("学习记录介绍", msg);
	}

	private void onBtnWTRHelp() {
		String msg = "    有两种情况会将单词加入到单词复习表：1.速记过程中不会或者记错的单词会被加入到单词复习表中。"
				+ "2.在词典中点击加号可以将任意查询到的单词加入到单词复习表中。"
				+ "\n"
				+ "    "
				+ "单词复习表中的所有单词都会被连续学习并没有忘记6次才会从单词复习表中移除，任意一次复习单词时记忆错误或者不记得会重置这个学习次数，所有单词重复到你连续在不同的日子里认出来6次后才会停止重复出现。即每一个单词复习表中的单词都会重复到你会为止，否则无限循环重复出现。";
		showhelp("单词复习表介绍", msg);
	}

	private void onBtnDictHelp() {
		String msg = "    在使用本软件的任何时候都可以打开词典，查询单词。速记过程中想起某些有关联的单词可以马上进行查询，并且可以给每个单词做笔记以及添加易混淆词。";
		showhelp("词典介绍", msg);
	}

	private void onBtnCancel() {
		finish();
	}

	private void onBtnPay() {
		PayActivity.startActivity(this);
	}

	private void onBtnBackup() {
		// The backup is written under the external storage root, the same place the restore
		// chooser opens.
		File sdcardDir = Environment.getExternalStorageDirectory();
		sdcardDir.canWrite();

		String dir = sdcardDir.getAbsolutePath();
		// exportUserData returns the written file's path on success or null on failure, and the
		// message below is chosen from that.
		String res = DataBackuper.exportUserData(this, dir);
		MyAlertDialog.showAlert(this, "提示",
				res == null ? "备份失败，无法写入文件！剩余存储空间不足或无写入权限！" : "学习记录已备份至:\n"
						+ res);
	}

	/**
	 * Asks first because, as the dialog says, importing overwrites all study records, notes and
	 * added confusable words.
	 */
	private void onBtnRestore() {
		MyAlertDialog a = new MyAlertDialog(this);
		a.setTitle("提示");
		a.setMsg("导入学习记录会覆盖当前所有背单词记录和做过的笔记以及添加的易混淆词，是否确定要导入备份的学习记录？");
		a.addAction("确定", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chooser opens at the external storage root, where onBtnBackup writes.
				File sdcardDir = Environment.getExternalStorageDirectory();
				String dir = sdcardDir.getAbsolutePath();

				(new BackupFileChooser(ExtraActivity.this, dir,
						new BackupFileChooser.OnFileChosedListener() {

							@Override
							public void onFileChosed(String filepath) {
								onRestorePathSelected(filepath);
							}
						})).show();
			}
		});
		a.addAction("取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		a.show();
	}

	private void onRestorePathSelected(String filepath) {
		// A null path means no file came back from the chooser, so nothing is imported.
		if (filepath == null)
			return;
		boolean r = DataBackuper.inportUserData(this, filepath);
		// On success, clears the paused study session and reinitialises the app through the static
		// MainActivity instance before confirming, so screens do not keep state from before the
		// import.
		if (r) {
			//清除临时学习页面
			WDB.Pause_resetPause();	
			//重新初始化应用程序
			MainActivity.sinstance.initApp();
					
			MyAlertDialog.showAlert(this, "提示", "导入学习记录成功！");
		} else
			MyAlertDialog.showAlert(this, "提示", "导入学习记录失败！文件损坏，无法解析！");
	}
}
