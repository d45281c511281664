package com.lh.see;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app from MainActivity on a fresh files dir, as its users do, and drives its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<MainActivity> mainCtl;
	protected MainActivity main;

	/** Starts MainActivity and waits until the word database has loaded. */
	protected void startApp() {
		mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainCtl.get();
		waitForEngine();
	}

	/** Starts the app and picks course row pos (0 进阶词汇 of 30 words, 1 基础词汇 of 40). */
	protected void startWithCourse(int pos) {
		startApp();
		CourseSelectActivity cs = started(main, CourseSelectActivity.class);
		clickRow((ListView) cs.findViewById(R.id.cs_courselist), pos);
		returnToMain(cs);
	}

	/** Hands the result of an activity that MainActivity started for a result back to it. */
	protected void returnToMain(Activity a) {
		shadowOf(main).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		idle();
	}

	/** Brings MainActivity back to the front, as when the screen above it closes. */
	protected void backToMain() {
		mainCtl.pause().resume();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until no loading dialog shows. */
	protected static void waitForEngine() {
		for (int i = 0; i < 500; i++) {
			idle();
			boolean loading = false;
			for (Dialog d : ShadowDialog.getShownDialogs())
				loading |= d instanceof ProgressDialog && d.isShowing();
			if (!loading)
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("word database did not load");
	}

	/** Opens the activity that `from` started last, which must be of class cls. */
	protected static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", it);
		assertEquals(cls.getName(), it.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, it).setup().get();
		idle();
		return a;
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	protected static void click(Activity a, int id) {
		click(a.getWindow().getDecorView(), id);
	}

	protected static void click(Dialog d, int id) {
		click(d.getWindow().getDecorView(), id);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the alert on top. */
	protected static String alert() {
		return text(dialog(), R.id.da_msg);
	}

	/** Taps the alert action with this label on the alert on top. */
	protected static void tap(String label) {
		ViewGroup panel = (ViewGroup) dialog().findViewById(R.id.da_btnpanel);
		for (int i = 0; i < panel.getChildCount(); i++) {
			Button b = (Button) panel.getChildAt(i);
			if (b.getText().toString().equals(label)) {
				b.performClick();
				idle();
				return;
			}
		}
		fail("no action " + label + " in " + alert());
	}

	/** The row view at pos, as the list shows it. */
	protected static View row(ListView lv, int pos) {
		shadowOf(lv).populateItems();
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	protected static void clickRow(ListView lv, int pos) {
		lv.performItemClick(row(lv, pos), pos, 0);
		idle();
	}

	protected static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
