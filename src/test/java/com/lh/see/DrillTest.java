/*
 * Tests the history screen and the spelling, sentence and choice drills it opens. studyToday
 * builds the day's record. It picks course 进阶词汇, runs one study session through WDB, and sorts
 * each word into fami or unfami by the answer given, so each test can predict labels and counts.
 * Drills are opened from the history row through PreSubStudyDialog. Their private fields mWord,
 * mAnsOptions and mTotalNum are read by reflection to learn the current word and its right option,
 * and results are checked in today's HisWord flags.
 */
package com.lh.see;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lh.see.wdb.HisDate;
import com.lh.see.wdb.HisWord;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.WDBInstaller;
import com.lh.see.wdb.Word;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** History, and the spelling, sentence and choice drills. */
public class DrillTest extends AppTestBase {
	/**
	 * Filled by studyToday in the order the engine served the words. review stays -1 when the
	 * session has no review word.
	 */
	private final List<Short> fami = new ArrayList<>(), unfami = new ArrayList<>();
	private short review = -1;

	/** Course 进阶词汇, then today's session: `right` new words known, `wrong` not, and "abandon" as a review word. */
	private void studyToday(int right, int wrong, boolean withReview) {
		startWithCourse(0);
		if (withReview) {
			review = WDB.WDB_getWordId("abandon");
			WDB.WTR_add_to_WTRList(review);
		}
		WDB.Module_newStudy();
		WDB.Study_start(right + wrong);
		// Study_getNextWord returns -1 once the session is over. New words are answered right only
		// until `right` of them are known. The review word always takes the wrong branch, so it
		// lands in unfami. For example, studyToday(1, 1, true) serves three words and leaves one
		// in fami and two in unfami.
		for (short id; (id = WDB.Study_getNextWord()) != -1;) {
			if (id != review && fami.size() < right) {
				WDB.Study_ansRight();
				fami.add(id);
			} else {
				WDB.Study_ansWrong();
				unfami.add(id);
			}
		}
		WDB.Study_end();
		backToMain();
	}

	private HistoryActivity history() {
		click(main, R.id.m_btn_history);
		return started(main, HistoryActivity.class);
	}

	private static View histRow(HistoryActivity h) {
		return row((ListView) h.findViewById(R.id.h_hlist), 0);
	}

	private static String rowText(HistoryActivity h, int id) {
		return ((TextView) histRow(h).findViewById(id)).getText().toString();
	}

	private static PreSubStudyDialog pre(HistoryActivity h, int btn) {
		histRow(h).findViewById(btn).performClick();
		idle();
		return (PreSubStudyDialog) dialog();
	}

	/**
	 * Looks only in today's history, and throws if the word has no record there.
	 */
	private static HisWord his(short id) {
		for (HisWord hw : WDB.History_getHisWordByDate(WDB.Date_getTodayDate()))
			if (hw.wordid == id)
				return hw;
		throw new AssertionError("no record of " + id);
	}

	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static short id(Word w) {
		return WDB.WDB_getWordId(w.word);
	}

	private static void tapTile(SpellActivity s, char c) {
		ViewGroup p = (ViewGroup) s.findViewById(R.id.sp_tap_pannel);
		for (int i = 0; i < p.getChildCount(); i++) {
			TextView t = (TextView) p.getChildAt(i);
			if (t.getVisibility() == View.VISIBLE && t.getText().toString().equals("" + c)) {
				t.performClick();
				idle();
				return;
			}
		}
		fail("no tile " + c);
	}

	private static String tiles(SpellActivity s) {
		ViewGroup p = (ViewGroup) s.findViewById(R.id.sp_tap_pannel);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < p.getChildCount(); i++)
			if (p.getChildAt(i).getVisibility() == View.VISIBLE)
				b.append(((TextView) p.getChildAt(i)).getText());
		return b.toString();
	}

	private static String sorted(String s) {
		char[] c = s.toCharArray();
		Arrays.sort(c);
		return new String(c);
	}

	private static int rightOption(SelectModeActivity a) {
		// mWord holds a wrapper whose w field is the Word. The right option is the one whose w is
		// that very same object, compared by identity.
		Object w = field(field(a, "mWord"), "w");
		List<?> opts = (List<?>) field(a, "mAnsOptions");
		assertEquals(4, opts.size());
		for (int i = 0; i < 4; i++)
			if (field(opts.get(i), "w") == w)
				return i;
		throw new AssertionError("no right option");
	}

	/** The Chinese label the choice drill shows for a word ("pos#m&pos#m" gives "m; m; "). */
	private static String chs(Word w) {
		return w.chsmean.replaceAll("[^&#]*#", "").replace("&", "; ") + "; ";
	}

	@Test
	public void historyListsTheDayAndOpensItsWords() throws Exception {
		// Two new words are known and two are not, plus abandon as the review word. That gives
		// four new words, two of them unknown, one review and five in total, and all three drills
		// start unfinished.
		studyToday(2, 2, true);
		click(main, R.id.m_btn_history);
		ActivityController<HistoryActivity> hc = Robolectric.buildActivity(HistoryActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		HistoryActivity h = hc.get();
		ListView lv = (ListView) h.findViewById(R.id.h_hlist);
		assertEquals(1, lv.getCount());
		assertEquals("新词：4个（2个不熟）", rowText(h, R.id.ih_newnum));
		assertEquals("复习：1个", rowText(h, R.id.ih_wtrnum));
		assertEquals("共学习：5个", rowText(h, R.id.ih_totalnum));
		for (int id : new int[] { R.id.ih_spellstate, R.id.ih_sentstate, R.id.ih_selectstate })
			assertEquals("未完成", rowText(h, id));

		clickRow(lv, 0);
		HisWordActivity hw = started(h, HisWordActivity.class);
		assertEquals("该日共背:5  新词:4  复习:1", text(hw, R.id.hw_tx_status));
		ListView words = (ListView) hw.findViewById(R.id.hw_lv_hwlist);
		assertEquals(5, words.getCount());
		for (int i = 0; i < 5; i++) {
			View r = row(words, i);
			short id = WDB.WDB_getWordId(((TextView) r.findViewById(R.id.ihw_word)).getText().toString());
			// Each row's label follows how studyToday answered that word: review, known new or
			// unknown new.
			String label = id == review ? "复习" : fami.contains(id) ? "新词" : "新词不熟";
			assertEquals(label, ((TextView) r.findViewById(R.id.ihw_label)).getText().toString());
		}
		// Tapping a word row opens the dictionary dialog on that word.
		for (int i = 0; i < 2; i++) {
			String w = ((TextView) row(words, i).findViewById(R.id.ihw_word)).getText().toString();
			clickRow(words, i);
			assertEquals(w, text(dialog(), R.id.se_tx_word));
			dialog().dismiss();
			idle();
		}

		// A second session the same day joins that day's row instead of adding one.
		WDB.Module_newStudy();
		WDB.Study_start(1); // one new word, and "abandon" again
		while (WDB.Study_getNextWord() != -1)
			WDB.Study_ansRight();
		WDB.Study_end();
		// On resume, the activity rereads the history. Today's single row now counts six words:
		// abandon is counted again alongside the one new word.
		hc.pause().resume();
		idle();
		assertEquals(1, lv.getCount());
		assertEquals("共学习：6个", rowText(h, R.id.ih_totalnum));

		// An earlier day, first in the engine's file, gets its own row below today's.
		Path file = Paths.get(WDBInstaller.getWDBdir(main) + "history");
		int today = WDB.Date_getTodayDate();
		// Prepends a record for the day before, in the engine's space-separated format, and
		// reloads. The list then has two rows, with today's at position 0 and its date shown as
		// year-month-day.
		Files.writeString(file, (today - 1) + " 5 1 1 0 0 0\n" + Files.readString(file));
		WDB.Module_init(WDBInstaller.getWDBdir(main));
		hc.pause().resume();
		idle();
		assertEquals(2, lv.getCount());
		HisDate d = WDB.Date_date2ymd(today);
		assertEquals(d.year + "-" + d.month + "-" + d.day, rowText(h, R.id.ih_date));
	}

	@Test
	public void spellingFillsTheBlankByTappingTiles() {
		studyToday(0, 2, false);
		HistoryActivity h = history();
		PreSubStudyDialog d = pre(h, R.id.ih_btn_spell);
		click(d, R.id.pss_btn_startunfami);
		SpellActivity s = started(h, SpellActivity.class);

		Word w1 = (Word) field(s, "mWord");
		// The engine picks the blank. pos and len mark the hidden slice, the word shows it as
		// underscores, and the visible tiles are exactly its letters in some order.
		int pos = WDB.Spell_getblankpos(), len = WDB.Spell_getblanklen();
		String blank = w1.word.substring(pos, pos + len);
		String masked = w1.word.substring(0, pos) + "_".repeat(len) + w1.word.substring(pos + len);
		assertEquals(masked, text(s, R.id.sp_tx_word));
		assertEquals(sorted(blank), sorted(tiles(s)));

		// Backspace puts a tapped tile back and restores the mask.
		tapTile(s, blank.charAt(0));
		click(s, R.id.sp_btn_backspace);
		assertEquals(masked, text(s, R.id.sp_tx_word));
		assertEquals(len, tiles(s).length());

		// k is the index of the first blank letter that differs from the first one. If every blank
		// letter is the same, no wrong order exists and the branch is skipped. For the blank
		// "eed", k is 2 and the wrong order is "dee".
		int k = 0;
		while (k < len && blank.charAt(k) == blank.charAt(0))
			k++;
		if (k < len) { // a wrong order fills every blank but is not the word
			String wrong = blank.charAt(k) + blank.substring(0, k) + blank.substring(k + 1);
			for (char c : wrong.toCharArray())
				tapTile(s, c);
			assertNotEquals(w1.word, text(s, R.id.sp_tx_word));
			// A wrong spelling shows the give-up button and does not mark the word spelled.
			// Respell clears the slots and brings every tile back.
			assertEquals(View.VISIBLE, s.findViewById(R.id.sp_btn_unknow).getVisibility());
			assertFalse(his(id(w1)).isSpelled);
			click(s, R.id.sp_btn_respell1);
			assertEquals(masked, text(s, R.id.sp_tx_word));
			assertEquals(len, tiles(s).length());
		}
		for (char c : blank.toCharArray())
			tapTile(s, c);
		assertEquals(w1.word, text(s, R.id.sp_tx_word));
		assertEquals(View.VISIBLE, s.findViewById(R.id.sp_btn_next).getVisibility());
		assertTrue(his(id(w1)).isSpelled);

		click(s, R.id.sp_btn_next);
		Word w2 = (Word) field(s, "mWord");
		assertNotEquals(w1.word, w2.word);
		// Giving up reveals the whole word and leaves it unspelled.
		click(s, R.id.sp_btn_unknow);
		assertEquals(w2.word, text(s, R.id.sp_tx_word));
		assertFalse(his(id(w2)).isSpelled);

		// After the last of the two unknown words, the closing alert names the other two drills,
		// and leaving from it finishes the screen.
		click(s, R.id.sp_btn_next);
		assertTrue(alert().contains("(\"例句模式\"、\"联想模式\")"));
		tap("直接退出");
		assertTrue(s.isFinishing());
	}

	@Test
	public void sentenceIsShownMaskedThenWithItsMeaning() {
		studyToday(2, 0, false);
		HistoryActivity h = history();
		// With no unknown words, every drill state reads "无不熟单词" and the button for the unknown
		// pass is disabled.
		for (int id : new int[] { R.id.ih_spellstate, R.id.ih_sentstate, R.id.ih_selectstate })
			assertEquals("无不熟单词", rowText(h, id));
		PreSubStudyDialog d = pre(h, R.id.ih_btn_sent);
		assertEquals("不熟单词：0个", text(d, R.id.pss_tx_unfaminum));
		assertEquals("不用学习", text(d, R.id.pss_tx_unfamistat));
		assertFalse(d.findViewById(R.id.pss_btn_startunfami).isEnabled());
		click(d, R.id.pss_btn_startfami);
		SentActivity s = started(h, SentActivity.class);

		short w1 = WDB.Sent_getCurWordID();
		Word w = WDB.WDB_getWord(w1);
		// The meaning stays hidden until the first tap. The sentence and meaning then shown must
		// appear in the word's sent field, joined by "#".
		assertEquals(View.INVISIBLE, s.findViewById(R.id.sent_tx_mean).getVisibility());
		click(s, R.id.sent_btn_know);
		assertEquals(View.VISIBLE, s.findViewById(R.id.sent_tx_mean).getVisibility());
		assertTrue(w.sent.contains(text(s, R.id.sent_tx_sent) + "#" + text(s, R.id.sent_tx_mean)));
		click(s, R.id.sent_btn_detail);
		assertEquals(w.word, text(dialog(), R.id.se_tx_word));
		dialog().dismiss();
		// One answer button marks the word as sented and moves on, while the other leaves the
		// second word unmarked. After the last word, next brings up the alert for a finished day.
		click(s, R.id.sent_btn_know_ac);
		assertTrue(his(w1).isSented);

		short w2 = WDB.Sent_getCurWordID();
		assertNotEquals(w1, w2);
		assertEquals(View.INVISIBLE, s.findViewById(R.id.sent_tx_mean).getVisibility());
		click(s, R.id.sent_btn_know);
		click(s, R.id.sent_btn_know_wa);
		assertFalse(his(w2).isSented);
		click(s, R.id.sent_btn_next);
		assertEquals("恭喜您已完成该日所有的任务！", alert());
	}

	@Test
	public void choiceMovesOnWhenRightAndRevealsTheWordWhenWrong() {
		studyToday(2, 0, false);
		HistoryActivity h = history();
		click(pre(h, R.id.ih_btn_select), R.id.pss_btn_startfami);
		SelectModeActivity a = started(h, SelectModeActivity.class);
		ListView lv = (ListView) a.findViewById(R.id.sm_lv_ans);

		Word w1 = (Word) field(field(a, "mWord"), "w");
		int right = rightOption(a);
		String quest = text(a, R.id.sm_tv_quest), opt = ((TextView) row(lv, right).findViewById(R.id.isw_word)).getText().toString();
		// The drill may ask either way round: the word with Chinese options, or the Chinese with
		// word options.
		assertTrue(quest.equals(w1.word) && opt.equals(chs(w1)) || quest.equals(chs(w1)) && opt.equals(w1.word));
		clickRow(lv, right);
		assertTrue(his(id(w1)).isSelected);

		Word w2 = (Word) field(field(a, "mWord"), "w");
		assertNotEquals(w1.word, w2.word);
		// (right + 1) % 4 always lands on a wrong option; for example, right 3 gives 0. A wrong
		// pick vibrates for 500 ms, hides the options, shows the word and leaves isSelected false.
		clickRow(lv, (rightOption(a) + 1) % 4);
		Vibrator v = (Vibrator) a.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(500, shadowOf(v).getMilliseconds());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.sm_anspanel).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.sm_tv_word).getVisibility());
		assertEquals(w2.word, text(a, R.id.sm_tv_word));
		assertFalse(his(id(w2)).isSelected);
	}

	@Test
	public void choiceOptionsNeverRepeatTheWordAsked() {
		studyToday(1, 0, false);
		HistoryActivity h = history();
		click(pre(h, R.id.ih_btn_select), R.id.pss_btn_startfami);
		// With one studied word, that word is the one asked. None of 1000 draws of
		// Course_randomReadWord may return it.
		short asked = id((Word) field(field(started(h, SelectModeActivity.class), "mWord"), "w"));
		for (int i = 0; i < 1000; i++)
			assertNotEquals(asked, WDB.Course_randomReadWord());
	}

	@Test
	public void passesTakeTheirGroupAndAFinishedPassRunsAgainOverAllItsWords() {
		// One known new word, one unknown, and abandon as review, so the unknown pass holds two
		// words and the known pass one.
		studyToday(1, 1, true);
		HistoryActivity h = history();
		PreSubStudyDialog d = pre(h, R.id.ih_btn_select);
		assertEquals("熟悉单词：1个", text(d, R.id.pss_tx_faminum));
		assertEquals("不熟单词：2个", text(d, R.id.pss_tx_unfaminum));
		assertEquals("不熟未完成", text(d, R.id.pss_tx_unfamistat));
		click(d, R.id.pss_btn_startunfami);
		// The unknown pass is compared as a set, ignoring order. The one-word known pass is
		// compared as a list.
		assertEquals(new HashSet<>(unfami), new HashSet<>(pickAllRight(started(h, SelectModeActivity.class))));
		assertTrue(alert().contains("(\"拼写模式\"、\"例句模式\")"));
		tap("直接退出");

		h = history();
		assertEquals("不熟已完成", rowText(h, R.id.ih_selectstate));
		d = pre(h, R.id.ih_btn_select);
		assertEquals("熟悉未完成", text(d, R.id.pss_tx_famistat));
		assertEquals("不熟已完成", text(d, R.id.pss_tx_unfamistat));
		click(d, R.id.pss_btn_startfami);
		assertEquals(fami, pickAllRight(started(h, SelectModeActivity.class)));
		tap("直接退出");

		// With both passes done, the state reads "全部完成". Starting a pass again asks first, and
		// restarting runs it over all its words once more.
		h = history();
		assertEquals("全部完成", rowText(h, R.id.ih_selectstate));
		click(pre(h, R.id.ih_btn_select), R.id.pss_btn_startunfami);
		assertEquals("已完成过！", text(dialog(), R.id.da_title));
		tap("重新开始");
		assertEquals(new HashSet<>(unfami), new HashSet<>(pickAllRight(started(h, SelectModeActivity.class))));
	}

	/** Picks the right option for every word of the drill; returns the words in the order shown. */
	private static List<Short> pickAllRight(SelectModeActivity a) {
		List<Short> seen = new ArrayList<>();
		// mTotalNum is read once, before the loop, and each right pick moves the drill on to its
		// next word.
		for (int n = (Integer) field(a, "mTotalNum"); n > 0; n--) {
			seen.add(id((Word) field(field(a, "mWord"), "w")));
			clickRow((ListView) a.findViewById(R.id.sm_lv_ans), rightOption(a));
		}
		return seen;
	}
}
