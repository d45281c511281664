/*
 * Exercises the dictionary dialog and the engine calls behind it, both by clicking views and by
 * calling WDB directly. The private helpers at the end drive the word picker. type opens the hints
 * drop-down and returns its list, enter types a word and presses Enter, and cell renders a list
 * row through its adapter. Some tests write engine files into the WDB directory, then call
 * Module_init so the engine rereads them. The TTS check reaches Speaker's private TextToSpeech by
 * reflection.
 */
package com.lh.see;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lh.see.wdb.Speaker;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.WDBInstaller;
import com.lh.see.wdb.WTRWord;
import com.lh.see.wdb.Word;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The dictionary, pronouncing, adding to and listing the review list, notes and confusable words, and
 * the engine rules they rest on.
 */
public class DictionaryTest extends AppTestBase {

	@Test
	public void dictionaryListsHintsPicksByTapOrEnterAndReopensOnLastPick() {
		// The dialog opens on word 0, "abandon". An empty keyword shows the search history, which
		// is empty on a fresh install, and "AC" matches two words regardless of case.
		startApp();
		SearchDialog d = openDict();
		assertEquals("abandon", text(d, R.id.se_tx_word));
		assertEquals("[əˈbændən]", text(d, R.id.se_tx_ps));
		ListView hints = type(d, R.id.se_wordpicker, "");
		assertEquals("最近0条搜索历史", text(d, R.id.wp_tv_hintslabel));
		assertEquals(0, hints.getCount());
		type(d, R.id.se_wordpicker, "AC");
		assertEquals(2, hints.getCount());
		assertEquals("accept   v.接受；承认；同意", cell(hints, 0, R.id.item_wp_hint));
		clickRow(hints, 1);
		assertEquals("accident", text(d, R.id.se_tx_word));

		enter(d, R.id.se_wordpicker, "Adapt");
		assertEquals("adapt", text(d, R.id.se_tx_word));
		assertEquals("[əˈdæpt]", text(d, R.id.se_tx_ps));
		int[] tabs = {R.id.wi_btn_chs, R.id.wi_btn_sent, R.id.wi_btn_en, R.id.wi_btn_oth};
		int[] pages = {R.id.wi_chmpanel, R.id.wi_sentpanel, R.id.wi_enmeanpanel, R.id.wi_morepanel};
		// Tabs are clicked from last to first. Each click must leave only its own page visible and
		// the other three gone.
		for (int i = 3; i >= 0; i--) {
			click(d, tabs[i]);
			for (int j = 0; j < 4; j++)
				assertEquals(i == j ? View.VISIBLE : View.GONE, d.findViewById(pages[j]).getVisibility());
		}
		assertEquals("v. 适应；改编；使适合", text(d, R.id.wi_tv_chsmean));
		assertEquals("It took her a few months to adapt to the new school.\n她花了几个月才适应新学校。\n\n"
				+ "The novel was adapted for television.\n这部小说被改编成了电视剧。\n\n", text(d, R.id.wi_tv_sent));
		assertEquals("v.\n1.to change your behaviour to suit a new situation\n"
				+ "2.to change something so that it can be used in a different way\n\n", text(d, R.id.wi_tv_en));
		assertEquals("过去式 adapted\n过去分词 adapted\n现在分词 adapting\n第三人称单数 adapts", text(d, R.id.wi_tv_other));
		assertEquals("adjust; modify; fit", text(d, R.id.wi_tv_syn));
		assertEquals("(暂无反义词!)", text(d, R.id.wi_tv_ant));

		// An unknown word raises an alert and leaves the last found word on screen.
		enter(d, R.id.se_wordpicker, "adaptx");
		assertEquals("本软件未收录单词\"adaptx\"!", alert());
		tap("确定");
		assertEquals("adapt", text(d, R.id.se_tx_word));

		// History now holds adapt, then accident, newest first, and the failed "adaptx" is not
		// counted. Picking accident from the history and closing the dialog makes the next opening
		// show accident at the top of the history.
		type(d, R.id.se_wordpicker, "");
		assertEquals("最近2条搜索历史", text(d, R.id.wp_tv_hintslabel));
		assertTrue(cell(hints, 0, R.id.item_wp_hint).startsWith("adapt   "));
		assertTrue(cell(hints, 1, R.id.item_wp_hint).startsWith("accident   "));
		clickRow(hints, 1);
		click(d, R.id.se_btn_cancel);

		d = openDict();
		assertEquals("accident", text(d, R.id.se_tx_word));
		hints = type(d, R.id.se_wordpicker, "");
		assertTrue(cell(hints, 0, R.id.item_wp_hint).startsWith("accident   "));
	}

	@Test
	public void searchHistoryKeepsTheLast30PicksOnceEach() {
		startApp();
		SearchDialog d = openDict();
		// Picks words 0 to 31, then word 5 again. The list keeps 30 entries, so the newest 30 are
		// 31 down to 2. Re-picking word 5 moves it to the top rather than adding a copy, which
		// leaves word 31 at row 1 and word 2 at row 29.
		for (short i = 0; i < 32; i++)
			enter(d, R.id.se_wordpicker, WDB.WDB_getWord(i).word);
		enter(d, R.id.se_wordpicker, WDB.WDB_getWord((short) 5).word);
		ListView hints = type(d, R.id.se_wordpicker, "");
		assertEquals("最近30条搜索历史", text(d, R.id.wp_tv_hintslabel));
		assertEquals(30, hints.getCount());
		assertTrue(cell(hints, 0, R.id.item_wp_hint).startsWith(WDB.WDB_getWord((short) 5).word + " "));
		assertTrue(cell(hints, 1, R.id.item_wp_hint).startsWith(WDB.WDB_getWord((short) 31).word + " "));
		assertTrue(cell(hints, 29, R.id.item_wp_hint).startsWith(WDB.WDB_getWord((short) 2).word + " "));
	}

	@Test
	public void speakButtonAndEachNewStudyWordGoToTts() throws Exception {
		startWithCourse(1);
		SearchDialog d = openDict();
		// With no word entered, the speak button speaks the word the dialog opened on.
		click(d, R.id.se_btn_speak);
		assertEquals("abandon", tts().getLastSpokenText());
		enter(d, R.id.se_wordpicker, "brave");
		click(d, R.id.se_btn_speak);
		assertEquals("brave", tts().getLastSpokenText());
		click(d, R.id.se_btn_cancel);

		// Clearing first shows that the study screen itself speaks its first word as it starts.
		tts().clearLastSpokenText();
		click(main, R.id.m_btn_start);
		click(dialog(), R.id.psd_btn_start);
		StudyActivity s = started(main, StudyActivity.class);
		assertEquals(text(s, R.id.s_tx_word), tts().getLastSpokenText());
	}

	@Test
	public void addToReviewListStartsOrResetsTheWordsPlan() {
		startWithCourse(1);
		int today = WDB.Date_getTodayDate();
		SearchDialog d = openDict();
		// Cancel on the confirm alert adds nothing. Confirm adds abandon with 6 reviews left, due
		// today.
		click(d, R.id.se_btn_addtowtr);
		tap("取消");
		assertEquals(0, WDB.WTR_getTotalWTRs().length);
		click(d, R.id.se_btn_addtowtr);
		tap("确定");
		assertEquals("已将\"abandon\"加入到复习列表中!", alert());
		tap("确定");
		assertWtr("abandon", 6, today);

		// A right answer in a study session moves abandon to 5 reviews left, due the next day.
		// Adding it again from the dictionary puts it back to 6, due today, and does not add a
		// second entry, so the list holds only brave and abandon.
		WDB.Module_newStudy();
		assertTrue(WDB.Study_start(0));
		assertEquals(WDB.WDB_getWordId("abandon"), WDB.Study_getNextWord());
		WDB.Study_ansRight();
		WDB.Study_end();
		assertWtr("abandon", 5, today + 1);

		enter(d, R.id.se_wordpicker, "brave");
		addToWtr(d);
		enter(d, R.id.se_wordpicker, "abandon");
		addToWtr(d);
		assertEquals(2, WDB.WTR_getTotalWTRs().length);
		assertWtr("brave", 6, today);
		assertWtr("abandon", 6, today);
		click(d, R.id.se_btn_cancel);
		assertEquals("今日需复习: 2", text(main, R.id.m_tx_wtrnum));
	}

	@Test
	public void reviewListShowsEarliestFirstAndReloadsAfterAdding() throws Exception {
		startApp();
		String dir = WDBInstaller.getWDBdir(main);
		int t = WDB.Date_getTodayDate();
		// Each wtrlist line holds a word id, the reviews left and the next day number. Here
		// ability is two days overdue, able is due today and accept is due in three days, and
		// Module_init rereads the file. Two count as due today, the list is ordered by date, and
		// overdue ability is shown with today's date.
		Files.writeString(Paths.get(dir + "wtrlist"), WDB.WDB_getWordId("accept") + " 4 " + (t + 3) + "\n"
				+ WDB.WDB_getWordId("ability") + " 3 " + (t - 2) + "\n" + WDB.WDB_getWordId("able") + " 6 " + t + "\n");
		WDB.Module_init(dir);
		click(main, R.id.m_btn_wtrlist);
		WTRListActivity w = started(main, WTRListActivity.class);
		assertEquals("共有3个，今日需复习2个", text(w, R.id.wl_tx_wtrnum));
		ListView lv = (ListView) w.findViewById(R.id.wl_hlist);
		String[][] rows = {{"ability", "3", ymd(0)}, {"able", "6", ymd(0)}, {"accept", "4", ymd(3)}};
		for (int i = 0; i < 3; i++) {
			assertEquals(rows[i][0], cell(lv, i, R.id.iwl_word));
			assertEquals("还需复习：" + rows[i][1] + "次", cell(lv, i, R.id.iwl_remain));
			assertEquals("下次复习日期：" + rows[i][2], cell(lv, i, R.id.iwl_nexttime));
		}
		assertEquals("n.能力；才能；本领", cell(lv, 0, R.id.iwl_mean));

		// Confirming the add alert opens a dictionary dialog. Once brave is added and that dialog
		// closed, the list reloads with four entries and accept still last.
		click(w, R.id.wl_btn_add);
		tap("确定");
		SearchDialog d = (SearchDialog) dialog();
		enter(d, R.id.se_wordpicker, "brave");
		addToWtr(d);
		click(d, R.id.se_btn_cancel);
		assertEquals("共有4个，今日需复习3个", text(w, R.id.wl_tx_wtrnum));
		assertEquals(4, lv.getCount());
		assertEquals("accept", cell(lv, 3, R.id.iwl_word));
	}

	@Test
	public void notesAreSavedPerWordShownAndLimitedTo500() {
		startApp();
		SearchDialog d = openDict();
		// The counter counts characters, the newline included, so "first\nnote" gives 10. OK saves
		// the note, shows a toast and closes the editor.
		Dialog e = editNote(d, "first\nnote");
		assertEquals("10/500字", text(e, R.id.ecmtdlg_tx_limit));
		click(e, R.id.ecmtdlg_btn_ok);
		assertEquals("已修改笔记", ShadowToast.getTextOfLatestToast());
		assertFalse(e.isShowing());
		assertEquals("first\nnote", text(d, R.id.wi_tv_comment));

		enter(d, R.id.se_wordpicker, "able");
		assertEquals("", text(d, R.id.wi_tv_comment));
		// At 501 characters, OK only toasts the limit and keeps the editor open without saving.
		// Exactly 500 is accepted, and reopening the editor shows the saved length.
		e = editNote(d, "x".repeat(501));
		click(e, R.id.ecmtdlg_btn_ok);
		assertEquals("笔记不能超过500字，当前字数为501字", ShadowToast.getTextOfLatestToast());
		assertTrue(e.isShowing());
		assertEquals("", WDB.Comment_getComment(WDB.WDB_getWordId("able")));
		((EditText) e.findViewById(R.id.ecmtdlg_edit_cmt)).setText("y".repeat(500));
		click(e, R.id.ecmtdlg_btn_ok);
		assertEquals("y".repeat(500), text(d, R.id.wi_tv_comment));
		click(d, R.id.wi_btn_commentedit);
		assertEquals("500/500字", text(dialog(), R.id.ecmtdlg_tx_limit));
		// Notes are kept per word, so saving a note on able leaves abandon's untouched.
		assertEquals("first\nnote", WDB.Comment_getComment(WDB.WDB_getWordId("abandon")));
	}

	@Test
	public void confusableWordsAddOneOrAllAndDeleteOneOrEverywhere() {
		startApp();
		SearchDialog d = openDict();
		// The editor starts empty for abandon. A plain add gives affect and effect no link back to
		// abandon. Add-all on except also gives each word already listed (affect, effect) except
		// as a confusable.
		click(d, R.id.wi_btn_confuse_edit);
		Dialog c = dialog();
		assertEquals(View.VISIBLE, c.findViewById(R.id.ecw_tx_empty).getVisibility());
		enter(c, R.id.ecw_newconfuse, "affect");
		tap("添加");
		enter(c, R.id.ecw_newconfuse, "effect");
		tap("添加");
		enter(c, R.id.ecw_newconfuse, "effectx");
		assertEquals("本软件未收录单词\"effectx\"!", alert());
		tap("确定");
		enter(c, R.id.ecw_newconfuse, "except");
		tap("添加全部");
		assertEquals(View.GONE, c.findViewById(R.id.ecw_tx_empty).getVisibility());
		assertEquals("affect effect except ", listed(c));
		assertEquals("except ", confusables("affect"));
		assertEquals("except ", confusables("effect"));

		ListView lv = (ListView) c.findViewById(R.id.ecw_lw_cws);
		// Deleting row 0 (affect) with a plain delete keeps affect's own link to except. Row 1 is
		// then except, and delete-all removes it from abandon and from each word still listed.
		// That strips it from effect but not from affect, which is no longer listed. The word
		// panel then shows "effect; ".
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.icw_btn_delete).performClick();
		tap("删除");
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.icw_btn_delete).performClick();
		tap("删除全部");
		assertEquals("effect ", listed(c));
		assertEquals("except ", confusables("affect"));
		assertEquals("", confusables("effect"));
		click(c, R.id.ecw_btn_cancel);
		assertEquals("effect; ", text(d, R.id.wi_tv_confuse));
	}

	@Test
	public void engineSearchLookupNotesAndConfusablesFollowTheirRules() throws Exception {
		startApp();
		String dir = WDBInstaller.getWDBdir(main);
		List<String> ab = new ArrayList<>();
		for (String l : Files.readAllLines(Paths.get(dir + "wdb")))
			if (l.startsWith("ab"))
				ab.add(l.split("\t")[0]);
		// Search ignores case and keeps the dictionary file's order, and an empty key returns
		// nothing.
		assertEquals(14, ab.size());
		assertEquals(ab, words(WDB.WDB_search("aB")));
		assertEquals(0, WDB.WDB_search("").length);
		// An unknown word gives null and id -1, and lookup by word ignores case. An out-of-range
		// id gives a Word with empty fields rather than null.
		assertNull(WDB.WDB_getWord("ablex"));
		assertEquals(-1, WDB.WDB_getWordId("ablex"));
		assertEquals(2, WDB.WDB_getWordId("ABLE"));
		Word none = WDB.WDB_getWord((short) 999);
		assertEquals("", none.word + none.ps + none.chsmean + none.sent + none.enmean);

		// The note mixes a newline, a tab, a literal backslash-n and a surrogate pair, and must
		// read back unchanged after Module_init reloads from disk.
		String note = "l1\nl2\tx\\n \uD83D\uDE00";
		WDB.Comment_setComment((short) 1, note);
		// A duplicate bind and a bind to the word itself are both ignored, and the remaining links
		// keep the order they were bound in, so the result is 3 then 2.
		WDB.Comment_bindConfuseWord((short) 1, (short) 3);
		WDB.Comment_bindConfuseWord((short) 1, (short) 3);
		WDB.Comment_bindConfuseWord((short) 1, (short) 1);
		WDB.Comment_bindConfuseWord((short) 1, (short) 2);
		assertArrayEquals(new short[] {3, 2}, WDB.Comment_getConfuseWords((short) 1));
		assertTrue(WDB.Module_init(dir));
		assertEquals(note, WDB.Comment_getComment((short) 1));
		assertArrayEquals(new short[] {3, 2}, WDB.Comment_getConfuseWords((short) 1));

		// At most 50 hits, in the dictionary's own order.
		File big = new File(main.getFilesDir(), "big");
		big.mkdirs();
		List<String> names = new ArrayList<>();
		for (int i = 99; i > 39; i--)
			names.add("zz" + i);
		// There are sixty entries, zz99 down to zz40, each followed by seven empty tab-separated
		// fields. A search for "ZZ" must return zz99 to zz50 in that order.
		Files.write(new File(big, "wdb").toPath(), names.stream().map(n -> n + "\t\t\t\t\t\t\t").toList());
		assertTrue(WDB.Module_init(big.getPath() + "/"));
		assertEquals(names.subList(0, 50), words(WDB.WDB_search("ZZ")));
	}

	private SearchDialog openDict() {
		click(main, R.id.m_btn_dict);
		return (SearchDialog) dialog();
	}

	private static EditText keyword(Dialog d, int picker) {
		return (EditText) d.findViewById(picker).findViewById(R.id.wp_et_keyword);
	}

	/** Touches the keyword box, which opens the drop-down, and types text; returns the hints list. */
	private static ListView type(Dialog d, int picker, String text) {
		EditText et = keyword(d, picker);
		et.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		et.setText(text);
		idle();
		return (ListView) d.findViewById(picker).findViewById(R.id.wp_lv_hints);
	}

	/** Types a word and presses Enter. */
	private static void enter(Dialog d, int picker, String word) {
		EditText et = keyword(d, picker);
		et.setText(word);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	private static String cell(ListView lv, int pos, int id) {
		// Renders the row afresh through the adapter with no view to reuse, so any position can be
		// read whether or not the list has laid it out.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	private static String listed(Dialog c) {
		ListView lv = (ListView) c.findViewById(R.id.ecw_lw_cws);
		String s = "";
		for (int i = 0; i < lv.getCount(); i++)
			s += cell(lv, i, R.id.icw_word) + " ";
		return s;
	}

	private static String confusables(String word) {
		String s = "";
		for (short id : WDB.Comment_getConfuseWords(WDB.WDB_getWordId(word)))
			s += WDB.WDB_getWord(id).word + " ";
		return s;
	}

	private static List<String> words(Word[] a) {
		return Arrays.stream(a).map(w -> w.word).toList();
	}

	private static Dialog editNote(Dialog d, String note) {
		click(d, R.id.wi_btn_commentedit);
		Dialog e = dialog();
		((EditText) e.findViewById(R.id.ecmtdlg_edit_cmt)).setText(note);
		return e;
	}

	private static void addToWtr(Dialog d) {
		click(d, R.id.se_btn_addtowtr);
		// The first tap confirms the add, and the second dismisses the alert reporting it.
		tap("确定");
		tap("确定");
	}

	private static void assertWtr(String word, int life, int next) {
		// Compares by word id, and fails the test if the word is not in the review list at all.
		for (WTRWord w : WDB.WTR_getTotalWTRs())
			if (w.wordid == WDB.WDB_getWordId(word)) {
				assertEquals(life, w.life);
				assertEquals(next, w.nextdate);
				return;
			}
		fail(word + " not in the review list");
	}

	private static String ymd(int days) {
		LocalDate d = LocalDate.now().plusDays(days);
		// Month and day are not zero-padded, matching the review list's date text: month 3, day 9
		// gives year-3-9.
		return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
	}

	private static ShadowTextToSpeech tts() throws Exception {
		// The TextToSpeech is private to Speaker, so its shadow is reached by reflection. The same
		// instance is read both in the dictionary and after the study screen starts.
		Field f = Speaker.class.getDeclaredField("mTTSSpeaker");
		f.setAccessible(true);
		return shadowOf((TextToSpeech) f.get(Speaker.getInstance()));
	}
}
