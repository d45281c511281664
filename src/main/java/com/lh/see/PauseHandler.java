/*
 * Decides whether an interrupted session in one of four study modes can be resumed, as reported by
 * the WDB pause calls, and if so shows a dialog to ignore, resume or postpone it. The caller's
 * listener learns which choice was made. Resuming starts that mode's activity with the class ID
 * from the WDB restart call, casting the constructor's Context to Activity.
 */
package com.lh.see;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.lh.see.wdb.WDB;
import com.lh.see.widget.MyAlertDialog;

public class PauseHandler {
	private Context mctx;

	public PauseHandler(Context ctx) {
		mctx = ctx;
	}
	public interface onPauseHandledListener {
		public void onPauseWillContinue();
		public void onPauseDidIgnore();
		public void onPauseChoosePostponed();
	}
	/**
	 * Used when a restart returns class ID 0; the pause record is reset so the broken state is not
	 * offered again.
	 */
	private void pauseFileError(){
		WDB.Pause_resetPause();
		MyAlertDialog.showAlert(mctx,"错误！", "中断记录文件出错，中断记录被忽略");
	}
	/**
	 * Static so callers can test for a pending pause without showing any UI.
	 */
	public static boolean isAnyPaused(){
		 return 	WDB.Pause_isStudyRestartable() || WDB.Pause_isSpellRestartable() 
				 || WDB.Pause_isSentRestartable() || WDB.Pause_isSelectRestartable();
	}
	/**
	 * Returns true as soon as the dialog is shown, before the user picks, so only the listener
	 * reports the outcome.
	 */
	public boolean checkPause( final onPauseHandledListener listener) {
		if (!WDB.Pause_isStudyRestartable() && 
				!WDB.Pause_isSentRestartable() && 
				!WDB.Pause_isSpellRestartable() 
				&& !WDB.Pause_isSelectRestartable()
				) {
			return false; // can't be restarted
		} else {
			// Each later check overwrites type, so the last match wins: select (3) over sentence
			// (2) over spell (1), and 0 (study) only when none is set; spell plus select gives 3.
			int type = 0;
			String sType = "";
			if (WDB.Pause_isSpellRestartable()) type = 1;
			if (WDB.Pause_isSentRestartable()) type=2;
			if (WDB.Pause_isSelectRestartable()) type=3;
			MyAlertDialog dlg = new MyAlertDialog(mctx);
			dlg.addAction("忽略中断记录", new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					WDB.Pause_resetPause();
					listener.onPauseDidIgnore();
				}
			}
					);
			switch (type) {
			case 0:
				sType = "速记模式";
				dlg.addAction("继续之前的\"" + sType + "\"",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The listener fires before the restart call, so it is notified
								// even when the restart fails and the error path runs.
								listener.onPauseWillContinue();
								int classID = WDB.Pause_restartStudy();
								if (classID != 0)
									StudyActivity.startActivity(
											(Activity) mctx, classID);
								else
									pauseFileError();
							}
						});
				break;
			case 1:
				sType = "拼写模式";
				dlg.addAction("继续之前的\"" + sType + "\"",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								listener.onPauseWillContinue();
								int classID = WDB.Pause_restartSpell();
								if (classID != 0)
									SpellActivity.startActivity(
											(Activity) mctx, classID);
								else
									pauseFileError();
							}
						});
				break;
			case 2:
				sType = "例句模式";
				dlg.addAction("继续之前的\"" + sType + "\"",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								listener.onPauseWillContinue();
								int classID = WDB.Pause_restartSent();
								if (classID != 0)
									SentActivity.startActivity((Activity) mctx,
											classID);
								else
									pauseFileError();
							}
						});
				break;
			case 3:
			{
				sType = "联想模式";
				dlg.addAction("继续之前的\"" + sType + "\"",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								listener.onPauseWillContinue();
								int classID = WDB.Pause_restartSelect();
								if (classID != 0)
									SelectModeActivity.startActivity((Activity) mctx,
											classID);
								else
									pauseFileError();
							}
						});
			}
				break;
			}
			// Leaves the pause record untouched, so the next checkPause offers it again.
			dlg.addAction("取消", new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					listener.onPauseChoosePostponed();
				}
			});
			dlg.setTitle("检测到中断的\""+sType+"\"过程！");
			dlg.setMsg("检测到之前的\""+sType+"\"被中断，您可以继续之前中断的过程，或着忽略中断记录，忽略后将无法继续上次的\""+sType+"\"过程");
			dlg.show();
			return true;
		}
	}
}
