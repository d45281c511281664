/*
 * Drives the app through its course screens and checks the engine's state through WDB after each
 * step. Each test starts from startApp or startWithCourse in AppTestBase, then mixes UI clicks
 * with direct WDB calls. Study sessions run straight through the engine in the order Study_start,
 * Study_getNextWord, an answer, then Study_end, and backToMain makes MainActivity refresh its
 * counters before they are read.
 */
package com.lh.see;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lh.see.utils.CrashHandler;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.WDBInstaller;

import org.junit.Test;

import java.io.File;

/** Start, choosing a course and resetting a course. */
public class CourseTest extends AppTestBase {

	@Test
	public void firstStartInstallsDataAndOpensCourseSelection() {
		// On a fresh files dir, startApp must leave the dictionary and the basic course file
		// installed, word 0 readable, the crash handler set as default, and the course list open
		// with its cancel button hidden.
		startApp();
		String dir = WDBInstaller.getWDBdir(main);
		assertTrue(new File(dir + "wdb").exists());
		assertTrue(new File(dir + "basic.cou").exists());
		assertEquals("abandon", WDB.WDB_getWord((short) 0).word);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		CourseSelectActivity cs = started(main, CourseSelectActivity.class);
		assertEquals(View.INVISIBLE, cs.findViewById(R.id.btn_cancel).getVisibility());
	}

	@Test
	public void chosenCourseIsSavedAndShownAndCanBeChanged() {
		startWithCourse(1);
		assertEquals("当前课程: 基础词汇", text(main, R.id.m_tv_coursename));
		assertEquals("今日需复习: 0", text(main, R.id.m_tx_wtrnum));
		assertEquals("进度: 0/40", text(main, R.id.m_tx_progress));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.m_btn_continue).getVisibility());

		click(main, R.id.m_btn_coursechange);
		CourseSelectActivity cs = started(main, CourseSelectActivity.class);
		assertEquals(View.VISIBLE, cs.findViewById(R.id.btn_cancel).getVisibility());
		ListView lv = (ListView) cs.findViewById(R.id.cs_courselist);
		assertEquals(2, lv.getCount());
		View first = row(lv, 0);
		assertEquals("进阶词汇", ((TextView) first.findViewById(R.id.ic_coursename)).getText().toString());
		assertEquals("共有：30个  已学习：0个",
				((TextView) first.findViewById(R.id.ic_courseinfo)).getText().toString());
		clickRow(lv, 0);
		returnToMain(cs);
		assertEquals("当前课程: 进阶词汇", text(main, R.id.m_tv_coursename));
		assertEquals("进度: 0/30", text(main, R.id.m_tx_progress));

		// A restart keeps the pick and opens the main screen instead of the course list.
		mainCtl.pause().stop().destroy();
		startApp();
		assertEquals("当前课程: 进阶词汇", text(main, R.id.m_tv_coursename));
	}

	@Test
	public void resetCourseRestoresTheRemainingWordsOnly() {
		startWithCourse(1);
		// Two new words are studied: the first is answered wrong and the second right, so progress
		// becomes 2/40. The note on the wrong word is there to check that a reset keeps notes.
		WDB.Study_start(2);
		short wrong = WDB.Study_getNextWord();
		WDB.Study_ansWrong();
		WDB.Study_getNextWord();
		WDB.Study_ansRight();
		WDB.Study_end();
		WDB.Comment_setComment(wrong, "note");
		backToMain();
		assertEquals("进度: 2/40", text(main, R.id.m_tx_progress));

		click(main, R.id.m_btn_start);
		PreStudyDialog d = (PreStudyDialog) dialog();
		assertEquals("进度：2/40", text(d, R.id.psd_tx_progress));
		click(d, R.id.psd_btn_reset_course);
		tap("是");
		assertEquals("已将课程\"基础词汇\"重置", alert());
		tap("确定");
		// After the reset, progress is back to 0/40, yet the word answered wrong still counts as
		// one review today, and today's history still holds both words.
		assertEquals("进度：0/40", text(d, R.id.psd_tx_progress));
		assertEquals("进度: 0/40", text(main, R.id.m_tx_progress));
		assertEquals("今日需复习: 1", text(main, R.id.m_tx_wtrnum));
		assertEquals(2, WDB.History_getHisWordByDate(WDB.Date_getTodayDate()).length);
		assertEquals("note", WDB.Comment_getComment(wrong));
	}
}
