/*
 * Drives study sessions through the screens (the pre-study dialog, StudyActivity and the other
 * modes opened from history) and through direct WDB Study calls, then checks history records,
 * review plans and the counts on the main screen. Engine sessions follow one order:
 * Module_newStudy, Study_start, then Study_getNextWord with one answer per word until -1, then
 * Study_end. The pause test backs out of each mode, confirms the pause, and resumes from the main
 * screen's continue button, expecting the same unanswered words and date. The helpers at the end
 * turn engine arrays into maps keyed by word id, or into sorted lists for comparisons that ignore
 * order.
 */
package com.lh.see;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lh.see.wdb.HisWord;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.WDBInstaller;
import com.lh.see.wdb.WTRWord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Study, pause and resume, and the count, history and review rules of a study. */
public class StudyTest extends AppTestBase {

	@Test
	public void studyRunsNewAndReviewWordsAndOffersTheOtherModes() {
		startWithCourse(1);
		PreStudyDialog d = openPreStudy();
		// Four steps of ten take the default 40 to 0; the fifth shows the count stops at 0.
		for (int i = 0; i < 5; i++)
			click(d, R.id.psd_btn_newnumdec);
		assertEquals("本次新词数：0", text(d, R.id.psd_tx_newnum));
		click(d, R.id.psd_btn_start);
		// With no new and no review words nothing can be learned, so no activity starts.
		assertEquals("\"无可学单词！\"", alert());
		tap("确定");
		assertNull(shadowOf(main).getNextStartedActivity());
		click(d, R.id.psd_btn_cancel);

		short review = WDB.WDB_getWordId("ocean");
		WDB.WTR_add_to_WTRList(review);
		d = openPreStudy();
		// One step up from 0 gives 10, and with the review word the total is 10 + 1 = 11.
		click(d, R.id.psd_btn_newnumadd);
		assertEquals("本次新词数：10", text(d, R.id.psd_tx_newnum));
		assertEquals("本次共需背：11", text(d, R.id.psd_tx_total));
		click(d, R.id.psd_btn_start);
		StudyActivity s = started(main, StudyActivity.class);
		List<Short> seen = new ArrayList<>();
		for (int i = 0; i < 11; i++) {
			assertEquals("Progress:" + (i + 1) + "/11", text(s, R.id.s_tx_remain_num));
			seen.add(WDB.WDB_getWordId(text(s, R.id.s_tx_word)));
			// Word 1 takes know then know_wa, word 2 takes unknow; both then need next, while
			// every other word goes on after know_ac.
			if (i == 1 || i == 2) {
				click(s, i == 1 ? R.id.s_btn_know : R.id.s_btn_unknow);
				if (i == 1)
					click(s, R.id.s_btn_know_wa);
				click(s, R.id.s_btn_next);
			} else {
				click(s, R.id.s_btn_know);
				click(s, R.id.s_btn_know_ac);
			}
		}
		// The review word is handed out among the 11.
		assertTrue(seen.contains(review));
		// Each of the 11 words has one record today.
		assertEquals(11, records(WDB.Date_getTodayDate()).size());
		// The wrong and the unknown word are due today; the review word, if right, tomorrow.
		assertEquals(sorted(seen.subList(1, 3)), sorted(list(WDB.WTR_getTodayWTRs())));

		assertEquals("\"速记模式\"完成！", text(dialog(), R.id.da_title));
		assertTrue(alert().contains("\"拼写模式\"、\"例句模式\"、\"联想模式\""));
		// Choosing spell opens its prepare dialog, and cancelling that dialog finishes the study
		// screen.
		tap("继续开始\"拼写模式\"");
		assertEquals("准备拼写模式", text(dialog(), R.id.title));
		click(dialog(), R.id.pss_btn_cancel);
		assertTrue(s.isFinishing());
		backToMain();
		// Ten new words of the course's 40.
		assertEquals("进度: 10/40", text(main, R.id.m_tx_progress));
		// The wrong and the unknown word.
		assertEquals("今日需复习: 2", text(main, R.id.m_tx_wtrnum));
	}

	@Test
	public void everyModePausesAndTheSameWordsAndDayComeBack() throws IOException {
		startWithCourse(1);
		int day = WDB.Date_getTodayDate();
		// A day of 4 new words: 1 familiar, 3 unfamiliar (now also the review words of today).
		WDB.Module_newStudy();
		WDB.Study_start(4);
		for (int i = 0; i < 4; i++) {
			WDB.Study_getNextWord();
			// Word 0 right, words 1 to 3 wrong.
			if (i == 0)
				WDB.Study_ansRight();
			else
				WDB.Study_ansWrong();
		}
		WDB.Study_end();
		// The three unfamiliar words of the day, which every mode must hand out again across the
		// pause.
		List<Short> unfami = new ArrayList<>();
		for (HisWord h : records(day).values())
			if (!h.isfami)
				unfami.add(h.wordid);
		backToMain();
		click(main, R.id.m_btn_history);
		HistoryActivity h = started(main, HistoryActivity.class);

		// Parallel arrays indexed by mode: activity, name in the continue dialog, history row
		// button (0 for study, which starts from main), and the unknow, next, word and progress
		// views.
		Class<?>[] cls = {StudyActivity.class, SpellActivity.class, SentActivity.class, SelectModeActivity.class};
		String[] name = {"速记模式", "拼写模式", "例句模式", "联想模式"};
		int[] rowBtn = {0, R.id.ih_btn_spell, R.id.ih_btn_sent, R.id.ih_btn_select};
		int[] unknow = {R.id.s_btn_unknow, R.id.sp_btn_unknow, R.id.sent_btn_unknow, R.id.sm_btn_unknow};
		int[] next = {R.id.s_btn_next, R.id.sp_btn_next, R.id.sent_btn_next, R.id.sm_btn_next};
		int[] word = {R.id.s_tx_word, R.id.sp_tx_word, R.id.sent_tx_w_word, R.id.sm_tv_word};
		int[] progress = {R.id.s_tx_remain_num, R.id.sp_tx_progress, R.id.sent_tx_progress, R.id.sm_tv_progress};
		Activity a = null;
		for (int m = 0; m < 4; m++) {
			if (m == 0) {
				// Study with no new words: the session is the 3 review words.
				PreStudyDialog d = openPreStudy();
				// Four steps take 40 to 0.
				for (int i = 0; i < 4; i++)
					click(d, R.id.psd_btn_newnumdec);
				click(d, R.id.psd_btn_start);
				a = started(main, StudyActivity.class);
			} else {
				// The other modes start from the button on the first history row, the only day
				// studied, then the unfamiliar-words choice.
				row((ListView) h.findViewById(R.id.h_hlist), 0).findViewById(rowBtn[m]).performClick();
				idle();
				click(dialog(), R.id.pss_btn_startunfami);
				a = started(h, cls[m].asSubclass(Activity.class));
			}
			// One word answered, the next one shown but unanswered, one not yet handed out.
			click(a, unknow[m]);
			// After unknow the answered word is still shown, so its id is read before next moves
			// on.
			List<Short> got = list(WDB.WDB_getWordId(text(a, word[m])));
			click(a, next[m]);
			back(a);
			assertEquals("是否暂停？", text(dialog(), R.id.da_title));
			tap("暂停学习");
			assertTrue(a.isFinishing());
			backToMain();
			assertEquals(View.VISIBLE, main.findViewById(R.id.m_btn_continue).getVisibility());

			click(main, R.id.m_btn_continue);
			tap("继续之前的\"" + name[m] + "\"");
			a = started(main, cls[m].asSubclass(Activity.class));
			// Study keeps the day under StartDate, the other modes under DATE; either must be the
			// day studied.
			assertEquals(day, a.getIntent().getIntExtra(m == 0 ? "StartDate" : "DATE", 0));
			for (int i = 1; i <= 2; i++) {
				// Two words are left, the one shown but unanswered and the one not handed out, so
				// progress reads 1/2 then 2/2; spaces are stripped since the modes lay it out
				// differently.
				assertEquals("Progress:" + i + "/2", text(a, progress[m]).replace(" ", ""));
				click(a, unknow[m]);
				got.add(WDB.WDB_getWordId(text(a, word[m])));
				if (i == 1)
					click(a, next[m]);
			}
			// The word answered before the pause and the two after it are exactly the three
			// unfamiliar words.
			assertEquals(sorted(unfami), sorted(got));
		}

		// Ignoring drops the record.
		back(a);
		tap("暂停学习");
		backToMain();
		click(main, R.id.m_btn_continue);
		tap("忽略中断记录");
		assertEquals(View.INVISIBLE, main.findViewById(R.id.m_btn_continue).getVisibility());
		assertFalse(PauseHandler.isAnyPaused());

		// A broken record shows the error and is dropped.
		try (FileOutputStream out = new FileOutputStream(WDBInstaller.getWDBdir(main) + "pause_study")) {
			// Replaces the study pause file with a line the engine can't parse.
			out.write("garbage\n".getBytes());
		}
		backToMain();
		click(main, R.id.m_btn_continue);
		tap("继续之前的\"速记模式\"");
		assertEquals("中断记录文件出错，中断记录被忽略", alert());
		// The broken record starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		tap("确定");
		backToMain();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.m_btn_continue).getVisibility());
	}

	@Test
	public void aSessionPausedByTheLockScreenAndRunToItsEndLeavesNoPause() {
		startWithCourse(1);
		PreStudyDialog d = openPreStudy();
		// Three steps take 40 to 10.
		for (int i = 0; i < 3; i++)
			click(d, R.id.psd_btn_newnumdec);
		click(d, R.id.psd_btn_start);
		// Built through a controller so the test can save instance state during the session.
		ActivityController<StudyActivity> c = Robolectric.buildActivity(StudyActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		StudyActivity s = c.get();
		for (int i = 0; i < 10; i++) {
			// Saving state after the first word must not leave a pause once all 10 words are
			// answered.
			if (i == 1)
				c.saveInstanceState(new Bundle());
			click(s, R.id.s_btn_know);
			click(s, R.id.s_btn_know_ac);
		}
		// Confirms the completion dialog, which finishes the session.
		tap("确定");
		assertTrue(s.isFinishing());
		backToMain();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.m_btn_continue).getVisibility());
	}

	@Test
	public void newWordCountStepsByTenWithinCourseAndFreeQuota() {
		startWithCourse(1);
		PreStudyDialog d = openPreStudy();
		// The default is the whole course of 40, which is under the free 50.
		assertEquals("本次新词数：40", text(d, R.id.psd_tx_newnum));
		click(d, R.id.psd_btn_newnumdec);
		assertEquals("本次新词数：30", text(d, R.id.psd_tx_newnum));
		click(d, R.id.psd_btn_newnumadd);
		click(d, R.id.psd_btn_newnumadd);
		// Two steps up from 30 stop at 40, the words the course has.
		assertEquals("本次新词数：40", text(d, R.id.psd_tx_newnum));
		click(d, R.id.psd_btn_cancel);

		// 40 new words learned today leave 10 of the free 50 for the other course of 30.
		WDB.Module_newStudy();
		// All 40 new words answered right use 40 of today's 50.
		WDB.Study_start(40);
		while (WDB.Study_getNextWord() != -1)
			WDB.Study_ansRight();
		WDB.Study_end();
		click(main, R.id.m_btn_coursechange);
		CourseSelectActivity cs = started(main, CourseSelectActivity.class);
		clickRow((ListView) cs.findViewById(R.id.cs_courselist), 0);
		returnToMain(cs);
		d = openPreStudy();
		// The smaller of the 30 words left and 50 − 40 = 10 gives 10.
		assertEquals("本次新词数：10", text(d, R.id.psd_tx_newnum));
		assertTrue(text(d, R.id.psd_tx_payinfo).contains("今日您还可背10个新单词"));
		click(d, R.id.psd_btn_newnumadd);
		// The quota keeps the step up from going past 10.
		assertEquals("本次新词数：10", text(d, R.id.psd_tx_newnum));
	}

	@Test
	public void answersDecideHistoryRecordsAndReviewPlans() {
		startWithCourse(1);
		int today = WDB.Date_getTodayDate();
		short r1 = WDB.WDB_getWordId("ocean"), r2 = WDB.WDB_getWordId("village");
		WDB.WTR_add_to_WTRList(r1);
		WDB.WTR_add_to_WTRList(r2);
		WDB.Module_newStudy();
		assertTrue(WDB.Study_start(2));
		// Two new words plus the two review words gives 4 to hand out.
		assertEquals(4, WDB.Study_getCurrentRemainNum());
		short newRight = -1, newWrong = -1;
		for (short id; (id = WDB.Study_getNextWord()) != -1;) {
			// r1 right, r2 wrong, the first new word right and the second wrong; newRight < 0
			// holds only until a new word is answered right.
			boolean right = id == r1 || (id != r2 && newRight < 0);
			if (id != r1 && id != r2) {
				if (right)
					newRight = id;
				else
					newWrong = id;
			}
			if (right)
				WDB.Study_ansRight();
			else
				WDB.Study_ansWrong();
		}
		WDB.Study_end();

		Map<Short, HisWord> his = records(today);
		assertEquals(4, his.size());
		// Review words are recorded neither as new nor as familiar.
		assertRecord(his.get(r1), false, false);
		assertRecord(his.get(r2), false, false);
		assertRecord(his.get(newRight), true, true);
		assertRecord(his.get(newWrong), true, false);
		assertEquals(2, WDB.History_getTodayNewNum());
		Map<Short, WTRWord> wtr = wtrs();
		// A right review gives life 5 due tomorrow; a wrong review or wrong new word gives life 6
		// due today; a new word answered right gets no plan.
		assertPlan(wtr.get(r1), 5, today + 1);
		assertPlan(wtr.get(r2), 6, today);
		assertPlan(wtr.get(newWrong), 6, today);
		assertFalse(wtr.containsKey(newRight));
		backToMain();
		// r2 and newWrong are due today.
		assertEquals("今日需复习: 2", text(main, R.id.m_tx_wtrnum));

		// Reviewed again the same day: still one record a word, the plans move on.
		WDB.Module_newStudy();
		// With no new words the session is the two due words, both answered right now.
		WDB.Study_start(0);
		while (WDB.Study_getNextWord() != -1)
			WDB.Study_ansRight();
		WDB.Study_end();
		his = records(today);
		assertEquals(4, his.size());
		// newWrong keeps the flags of its first record of the day even though it is now answered
		// right.
		assertRecord(his.get(newWrong), true, false);
		// A right answer takes life 6 to 5 and moves the date to tomorrow.
		assertPlan(wtrs().get(newWrong), 5, today + 1);
		assertPlan(wtrs().get(r2), 5, today + 1);
		backToMain();
		assertEquals("今日需复习: 0", text(main, R.id.m_tx_wtrnum));
	}

	private PreStudyDialog openPreStudy() {
		click(main, R.id.m_btn_start);
		return (PreStudyDialog) dialog();
	}

	private static Map<Short, HisWord> records(int date) {
		Map<Short, HisWord> m = new HashMap<>();
		for (HisWord h : WDB.History_getHisWordByDate(date))
			assertNull("one record a word and day", m.put(h.wordid, h));
		return m;
	}

	private static Map<Short, WTRWord> wtrs() {
		Map<Short, WTRWord> m = new HashMap<>();
		// A later entry for the same word would replace an earlier one.
		for (WTRWord w : WDB.WTR_getTotalWTRs())
			m.put(w.wordid, w);
		return m;
	}

	private static void assertRecord(HisWord h, boolean isnew, boolean isfami) {
		assertEquals(isnew, h.isnew);
		assertEquals(isfami, h.isfami);
	}

	private static void assertPlan(WTRWord w, int life, int nextdate) {
		assertEquals(life, w.life);
		assertEquals(nextdate, w.nextdate);
	}

	private static List<Short> list(short... ids) {
		List<Short> l = new ArrayList<>();
		for (short id : ids)
			l.add(id);
		return l;
	}

	private static List<Short> sorted(List<Short> ids) {
		// Sorts a copy, so the caller's list keeps its order and comparisons ignore the order
		// words were handed out.
		List<Short> c = new ArrayList<>(ids);
		Collections.sort(c);
		return c;
	}
}
