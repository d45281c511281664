/*
 * Exercises the more screen, backup and restore, the unlock screen and the engine rules under
 * them, mixing clicks on real activities with direct WDB calls. Each test builds state through
 * learn() or other engine calls, opens ExtraActivity or PayActivity from the main screen, and
 * checks the texts and dialogs that come up. The state the tests share is the WDB data folder from
 * WDBInstaller.getWDBdir and the emulated external storage. Several tests write those files
 * directly and then call Module_init or open a screen so the engine reads the change. The helpers
 * at the end expect the dialog they act on to be open already.
 */
package com.lh.see;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lh.see.wdb.HisWord;
import com.lh.see.wdb.Payment;
import com.lh.see.wdb.WDB;
import com.lh.see.wdb.WDBInstaller;
import com.lh.see.wdb.WTRWord;
import com.lh.see.widget.BackupFileChooser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The more screen, backup, restore and the unlock screen, and the engine rules they rest on. */
public class ExtraTest extends AppTestBase {

	@Test
	public void moreScreenShowsTodaysFreeQuotaAndTheHelpTexts() {
		startWithCourse(1);
		// Three new words studied today leave 50 − 3 = 47 of the daily quota, which the pay info
		// text reports.
		learn(3, true);
		click(main, R.id.m_btn_more);
		// Built through a controller rather than started() so the same activity can be paused and
		// resumed below.
		ActivityController<ExtraActivity> c = Robolectric.buildActivity(ExtraActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		ExtraActivity e = c.get();
		assertTrue(text(e, R.id.e_tx_payinfo).contains("每天只能背最多50个新单词。今日您还可背47个新单词"));
		assertEquals(View.VISIBLE, e.findViewById(R.id.e_btn_pay).getVisibility());
		// Back from a session: review answers don't use the quota, new words do.
		learn(2, false);
		// The second session adds 2 new words, so 47 − 2 = 45; pausing and resuming makes the
		// screen read the count again.
		c.pause().resume();
		assertTrue(text(e, R.id.e_tx_payinfo).contains("今日您还可背45个新单词"));

		// The buttons and titles are matched by index, so the two arrays must stay in the same
		// order and length.
		int[] btns = { R.id.e_btn_studyhelp, R.id.e_btn_histhelp, R.id.e_btn_wtrlisthelp, R.id.e_btn_dicthelp };
		String[] titles = { "速记模式介绍", "学习记录介绍", "单词复习表介绍", "词典介绍" };
		for (int i = 0; i < btns.length; i++) {
			click(e, btns[i]);
			assertEquals(titles[i], text(dialog(), R.id.da_title));
			assertFalse(alert().isEmpty());
			tap("确定");
		}
	}

	@Test
	public void backupZipsTheWholeDataFolderToExternalStorage() throws Exception {
		startWithCourse(1);
		learn(2, true);
		WDB.Comment_setComment((short) 3, "note");
		ExtraActivity e = openExtra();
		File ext = Environment.getExternalStorageDirectory();
		// No storage to write to: the failure text.
		assertTrue(ext.delete());
		click(e, R.id.e_btn_backup);
		assertEquals("备份失败，无法写入文件！剩余存储空间不足或无写入权限！", alert());
		tap("确定");

		// Recreating the root lets the next backup succeed.
		assertTrue(ext.mkdirs());
		click(e, R.id.e_btn_backup);
		String msg = alert();
		// The success text is a fixed first line, then the absolute path of the zip inside
		// external storage.
		assertTrue(msg, msg.startsWith("学习记录已备份至:\n" + ext.getAbsolutePath() + "/"));
		// Everything after the first newline is the backup path.
		File zip = new File(msg.substring(msg.indexOf('\n') + 1));
		assertTrue(zip.getName().endsWith(".wdbbackup"));
		File dir = new File(WDBInstaller.getWDBdir(main));
		Set<String> names = new HashSet<>(Arrays.asList(dir.list()));
		// These files must exist after a study and a comment, so the equality check below covers
		// each of them.
		assertTrue(names.containsAll(Arrays.asList("wdb", "basic.cou", "advanced.cou", "history", "wtrlist", "comments", "drm1")));
		try (ZipFile z = new ZipFile(zip)) {
			Set<String> entries = new HashSet<>();
			for (ZipEntry en : java.util.Collections.list(z.entries()))
				entries.add(en.getName());
			// The entry names equal the file names exactly, so the zip is flat, with one entry per
			// file and nothing extra.
			assertEquals(names, entries);
			// One file is compared byte for byte, so the check covers contents and not only names.
			assertTrue(Arrays.equals(Files.readAllBytes(new File(dir, "history").toPath()),
					z.getInputStream(z.getEntry("history")).readAllBytes()));
		}
	}

	@Test
	public void restoreBringsBackTheBackedUpStateAndClearsPauses() throws Exception {
		startWithCourse(1);
		ExtraActivity e = openExtra();
		// With no backup on storage, restore shows the not-found text instead of a chooser.
		restore(e);
		assertEquals("未发现学习记录备份文件，若您备份过，请将备份文件放置在内存卡根目录下", alert());
		tap("确定");

		// State A, with a paused session in it.
		short[] a = learn(2, true);
		WDB.Comment_setComment(a[0], "A");
		WDB.Module_newSpell();
		// Starts a spell session on today's words and pauses it after one word, so the backup
		// holds a pause record.
		WDB.Spell_start(false, true, WDB.Date_getTodayDate());
		WDB.Spell_nextWord();
		WDB.Pause_pauseSpell();
		click(e, R.id.e_btn_backup);
		String path = alert().substring(alert().indexOf('\n') + 1);
		tap("确定");

		// State B.
		learn(2, false);
		WDB.Comment_setComment(a[0], "B");
		WDB.WTR_add_to_WTRList(a[1]);
		backToMain();
		// Two words from state A plus two from state B, out of the course's 40.
		assertEquals("进度: 4/40", text(main, R.id.m_tx_progress));
		assertEquals(View.VISIBLE, main.findViewById(R.id.m_btn_continue).getVisibility());

		// A file with the backup suffix that isn't a zip; the chooser lists it next to the real
		// backup, which is why pick expects two rows.
		File broken = new File(Environment.getExternalStorageDirectory(), "x.wdbbackup");
		Files.write(broken.toPath(), "not a zip".getBytes());
		restore(e);
		pick("x.wdbbackup");
		assertEquals("导入学习记录失败！文件损坏，无法解析！", alert());
		tap("确定");
		// The failed restore leaves the data folder as it was.
		assertTrue(WDB.Module_init(WDBInstaller.getWDBdir(main)));
		assertEquals("B", WDB.Comment_getComment(a[0]));

		restore(e);
		pick(new File(path).getName());
		assertEquals("导入学习记录成功！", alert());
		// Waits for the engine to load the restored folder before the main screen reads from it.
		waitForEngine();
		backToMain();
		assertEquals("进度: 2/40", text(main, R.id.m_tx_progress));
		// Only a[0] is due; a[1] was added to the review list only in state B, which the restore
		// replaced.
		assertEquals("今日需复习: 1", text(main, R.id.m_tx_wtrnum));
		// The backup held a paused session, yet after the restore the continue button stays hidden
		// and no spell can be restarted.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.m_btn_continue).getVisibility());
		assertFalse(WDB.Pause_isSpellRestartable());
		assertEquals("A", WDB.Comment_getComment(a[0]));
		WTRWord[] wtr = WDB.WTR_getTotalWTRs();
		assertEquals(1, wtr.length);
		assertEquals(a[0], wtr[0].wordid);
		// Life 6 is the plan a wrong answer gives, as StudyTest also checks.
		assertEquals(6, wtr[0].life);
		// Both words of state A keep their history records dated today.
		assertEquals(2, WDB.History_getHisWordByDate(WDB.Date_getTodayDate()).length);
	}

	@Test
	public void unlockScreenShowsDeviceCodeRefusesCodesAndShowsPayImages() throws Exception {
		startWithCourse(1);
		click(main, R.id.m_btn_start);
		click(dialog(), R.id.psd_btn_pay);
		PayActivity p = started(main, PayActivity.class);
		String code = text(p, R.id.p_tx_devcode);
		// The device code is six digits after the fixed prefix.
		assertTrue(code, code.matches("您的机器码为：\\d{6}"));

		EditText in = (EditText) p.findViewById(R.id.p_edit_actcode);
		// Five digits are refused for their length, with a different text from a wrong six-digit
		// code.
		in.setText("12345");
		click(p, R.id.p_btn_active);
		assertEquals("请输入6位激活码后再点击激活按钮！", alert());
		tap("确定");
		in.setText("123456");
		click(p, R.id.p_btn_active);
		assertEquals("激活码错误，请输入正确的激活码！", alert());
		tap("确定");
		// After a refused code the device stays locked.
		assertFalse(Payment.isPayed(p));

		click(p, R.id.p_btn_free);
		assertEquals("免费获取激活码的方法", text(dialog(), R.id.da_title));
		tap("确定");

		Object weixin = payImage(p, R.id.p_btn_weixin, true);
		Object zhifubao = payImage(p, R.id.p_btn_zhifubao, true);
		// Each button loads its own bitmap, so the two are different objects.
		assertNotSame(weixin, zhifubao);

		// Tampered image: the check fails and the error text shows instead.
		try (FileOutputStream o = new FileOutputStream(WDBInstaller.getWDBdir(main) + "drm2", true)) {
			// Appending one byte to drm2 changes its contents and so the digest that drmRules
			// builds from drm1 and drm2.
			o.write(0);
		}
		click(main, R.id.m_btn_more);
		ExtraActivity e = started(main, ExtraActivity.class);
		click(e, R.id.e_btn_pay);
		p = started(e, PayActivity.class);
		// The device code is the same when the unlock screen is reached again through the more
		// screen.
		assertEquals(code, text(p, R.id.p_tx_devcode));
		payImage(p, R.id.p_btn_weixin, false);
		payImage(p, R.id.p_btn_zhifubao, false);
	}

	@Test
	public void drmRules() throws Exception {
		startApp();
		// Twenty draws check that every device code is six digits and that neither 123456 nor the
		// device code itself passes the check.
		for (int i = 0; i < 20; i++) {
			int dev = WDB.DRM_gen_devcode();
			assertTrue(String.valueOf(dev), dev >= 100000 && dev <= 999999);
			assertFalse(WDB.DRM_check(123456, dev));
			assertFalse(WDB.DRM_check(dev, dev));
		}
		String dir = WDBInstaller.getWDBdir(main);
		byte[] d1 = Files.readAllBytes(new File(dir + "drm1").toPath());
		byte[] d2 = Files.readAllBytes(new File(dir + "drm2").toPath());
		// The accepted digest is MD5 over drm1 then drm2 as lower-case hex; reversed order, drm1
		// alone or upper-case hex are each refused.
		assertTrue(WDB.DRM_is_payimg_good(md5(d1, d2)));
		assertFalse(WDB.DRM_is_payimg_good(md5(d2, d1)));
		assertFalse(WDB.DRM_is_payimg_good(md5(d1)));
		assertFalse(WDB.DRM_is_payimg_good(md5(d1, d2).toUpperCase()));
	}

	@Test
	public void todayNewNumCountsOnlyTodaysNewWordRecords() throws Exception {
		startWithCourse(1);
		short[] w = learn(3, true);
		assertEquals(3, WDB.History_getTodayNewNum());
		// A review answer adds a record but no new word.
		short r = 0;
		// Takes the smallest id not among the three learned words, e.g. 0 unless it was learned,
		// then 1, and so on.
		while (r == w[0] || r == w[1] || r == w[2])
			r++;
		WDB.WTR_add_to_WTRList(r);
		// With no new words the session holds r and w[0], which is due after its wrong answer;
		// w[0] already has a record today, so only r adds one: 3 + 1 = 4.
		learn(0, false);
		int today = WDB.Date_getTodayDate();
		assertEquals(4, WDB.History_getHisWordByDate(today).length);
		assertEquals(3, WDB.History_getTodayNewNum());
		// A new word of another day doesn't count either.
		String dir = WDBInstaller.getWDBdir(main);
		// Adds a record for r dated the day before today.
		Files.write(new File(dir + "history").toPath(), ((today - 1) + " " + r + " 1 1 0 0 0\n").getBytes(),
				java.nio.file.StandardOpenOption.APPEND);
		// Reloading makes the engine read the appended line.
		assertTrue(WDB.Module_init(dir));
		// Two dates now: yesterday and today.
		assertEquals(2, WDB.History_getAllDate().length);
		assertEquals(3, WDB.History_getTodayNewNum());
	}

	/** Runs a session of n new words plus today's reviews; the first word is answered wrong if asked. */
	private static short[] learn(int n, boolean firstWrong) {
		WDB.Module_newStudy();
		assertTrue(WDB.Study_start(n));
		List<Short> ids = new ArrayList<>();
		// The update ids.add(id) runs after the body, so ids.isEmpty() holds only while the first
		// word is answered; the loop ends when the engine hands out -1.
		for (short id; (id = WDB.Study_getNextWord()) != -1; ids.add(id)) {
			if (firstWrong && ids.isEmpty())
				WDB.Study_ansWrong();
			else
				WDB.Study_ansRight();
		}
		WDB.Study_end();
		// The order is the order the engine handed the words out, so r[0] is the word answered
		// wrong when firstWrong is set.
		short[] r = new short[ids.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = ids.get(i);
		return r;
	}

	private ExtraActivity openExtra() {
		click(main, R.id.m_btn_more);
		return started(main, ExtraActivity.class);
	}

	private static void restore(ExtraActivity e) {
		// Clicks restore and confirms the prompt; the caller then sees either the not-found text
		// or the chooser.
		click(e, R.id.e_btn_restore);
		tap("确定");
	}

	/** Picks the row with this file name in the open backup chooser. */
	private static void pick(String name) {
		Dialog d = dialog();
		assertTrue(d instanceof BackupFileChooser);
		ListView lv = (ListView) d.findViewById(R.id.fdc_lv_filelist);
		// The one caller lists the broken file and the real backup, so the chooser must hold
		// exactly those two rows.
		assertEquals(2, lv.getCount());
		for (int i = 0; i < lv.getCount(); i++)
			if (((TextView) row(lv, i).findViewById(R.id.if_tv_name)).getText().toString().equals(name)) {
				clickRow(lv, i);
				return;
			}
		// Fails the test when no row bears the name.
		throw new AssertionError("no row " + name);
	}

	/** Opens a pay-code dialog and checks whether it shows its image; returns the bitmap. */
	private static Object payImage(PayActivity p, int btn, boolean good) {
		click(p, btn);
		Dialog d = dialog();
		assertTrue(d instanceof PayActivity.PaycodeDialog);
		ImageView iv = (ImageView) d.findViewById(R.id.pc_iv_paycode);
		// The image and the error text are exclusive: a good check shows the image and hides the
		// error, a failed one does the reverse.
		assertEquals(good ? View.VISIBLE : View.GONE, iv.getVisibility());
		assertEquals(good ? View.GONE : View.VISIBLE, d.findViewById(R.id.pc_tx_errorinfo).getVisibility());
		// The bitmap is returned so callers can compare identity between buttons.
		Object bmp = good ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
		if (good)
			assertNotNull(bmp);
		click(d, R.id.pc_btn_close);
		return bmp;
	}

	private static String md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] b : parts)
			md.update(b);
		// BigInteger with signum 1 reads the digest as unsigned, and %032x pads with leading
		// zeros, so a digest whose first byte is zero still yields 32 hex digits.
		return String.format("%032x", new BigInteger(1, md.digest()));
	}
}
