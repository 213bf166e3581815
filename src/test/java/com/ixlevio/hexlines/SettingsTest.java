/*
 * Robolectric tests of the settings screen, its effect on a running game, clearing stored data,
 * and the ad-free purchase flow. The game tests borrow GameActivityTest's helpers through one
 * shared instance, whose tearDown also runs here. Billing outcomes are set through BillingHelper's
 * static ownedSkus and purchaseSucceeds. These are reset after each test because static fields
 * outlive a single test.
 */
package com.ixlevio.hexlines;

import static com.ixlevio.hexlines.GameActivityTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.ixlevio.hexlines.billing.BillingHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Holds the game controller that startGame creates, so tearDown here must also call its
	 * tearDown.
	 */
	final GameActivityTest game = new GameActivityTest();
	final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		game.tearDown();
		// Static billing state would otherwise carry an owned item or a succeeding purchase into
		// the next test.
		BillingHelper.ownedSkus.clear();
		BillingHelper.purchaseSucceeds = false;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PreferenceScreen screen(SettingsActivity a) {
		// SettingsActivity places its fragment in android.R.id.content, so it is looked up there.
		return ((PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
	}

	static SettingsActivity settings(boolean noAds) {
		// The isnoads extra overwrites the static SettingsActivity.noAds, so each call decides
		// what the next fragment it builds shows.
		return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("isnoads", noAds)).setup().get();
	}

	/** Clicks a preference as a tap on its row does. */
	static void click(PreferenceScreen screen, String key) {
		// performClick with the screen runs the same click handling as tapping the row.
		screen.findPreference(key).performClick(screen);
		idle();
	}

	static void pressYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void settingsFromTheGameShowSummariesAndTheGameUsesThem() throws Exception {
		GameThread t = game.startGame();
		Field pool = GameThread.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		// Taps the balls in cell order until one tap plays the thump sound; at most 76 cells are
		// tried. The default settings leave sounds on, so the pool exists.
		for (int i = 0; i < 76 && !shadowOf((SoundPool) pool.get(t)).wasResourcePlayed(R.raw.sound_thump); i++)
			if (t.cells[i] != null)
				game.tap(t.cells[i].column, t.cells[i].row);
		assertTrue(shadowOf((SoundPool) pool.get(t)).wasResourcePlayed(R.raw.sound_thump));
		int half = field(t, "buttonSize") / 2;
		// Touches the centre of the settings button, computed as for the undo button.
		game.touch(field(t, "settingsX") + half, field(t, "settingsY") + half);
		Intent intent = shadowOf(game.game.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// Settings cover the game, which stops, and the game comes back with the settings in force.
		int[] board = GameActivityTest.board(t);
		game.game.pause().stop();
		PreferenceScreen screen = screen(Robolectric.buildActivity(SettingsActivity.class, intent).setup().get());
		// These summaries show the defaults before anything is changed.
		assertEquals("Fast", screen.findPreference("pref_movement").getSummary());
		assertEquals("Automatic", screen.findPreference("pref_score_update").getSummary());
		click(screen, "pref_movement");
		// The first list item is the one whose summary reads Slow.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("Slow", screen.findPreference("pref_movement").getSummary());
		// Each click toggles one checkbox: colour-blind balls on, sounds off.
		click(screen, "pref_colorblind");
		click(screen, "pref_sounds");
		game.game.restart().resume();
		game.waitForInput();
		// Fetched again because the view can hold a new GameThread once the surface comes back.
		t = game.thread();
		assertTrue(Arrays.equals(board, GameActivityTest.board(t)));
		// Slow shows up in the thread as a movement speed of 0.
		assertEquals(0, t.movementSpeed);
		assertEquals(R.drawable.ball_red_cb, shadowOf(shadowOf(t.ballBitmaps[0][0]).getCreatedFromBitmap()).getCreatedFromResId());
		// With sounds off, the reloaded game creates no SoundPool.
		assertNull(pool.get(t));
	}

	@Test
	public void clearDataDeletesLoginHighScoreAndScoreListInBothSettingsScreens() throws Exception {
		// Pass 0 uses the fragment screen and pass 1 uses SettingsActivityOld; both must clear the
		// same data.
		for (int pass = 0; pass < 2; pass++) {
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_username", "bob").putString("pref_password", "pw").commit();
			// Empty files are enough, because the test only checks that they are gone afterwards.
			ctx.openFileOutput("game_prefs", Context.MODE_PRIVATE).close();
			ctx.openFileOutput("game_scores", Context.MODE_PRIVATE).close();
			if (pass == 0) {
				click(screen(settings(false)), "pref_clear_data");
			} else {
				SettingsActivityOld old = Robolectric.buildActivity(SettingsActivityOld.class).setup().get();
				click(old.getPreferenceScreen(), "pref_clear_data");
			}
			pressYes();
			assertEquals("Data cleared", ShadowToast.getTextOfLatestToast());
			// With null as the default, getting "" shows that the username was overwritten with an
			// empty string, not removed.
			assertEquals("", PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_username", null));
			assertFalse(new File(ctx.getFilesDir(), "game_prefs").exists());
			assertFalse(new File(ctx.getFilesDir(), "game_scores").exists());
		}
	}

	/** Taps the buy entry, runs the IabActivity it starts and hands its result back. */
	static Activity buy(SettingsActivity a) {
		click(screen(a), "pref_buy_noads");
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		// The settings screen starts the purchase with request code 100 and expects its result
		// under that code.
		assertEquals(100, request.requestCode);
		IabActivity iab = Robolectric.buildActivity(IabActivity.class, request.intent).setup().get();
		assertTrue(iab.isFinishing());
		// Hands IabActivity's result code back, as the system would when it finishes.
		shadowOf(a).receiveResult(request.intent, shadowOf(iab).getResultCode(), null);
		idle();
		return iab;
	}

	@Test
	public void buyingWithTheUnpaidStandInEndsCanceled() {
		buy(settings(false));
		// With nothing owned and no succeeding purchase, the result reads as canceled.
		assertEquals("Purchase canceled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownedItemIsReportedAndASucceededPurchaseRestartsWithoutAds() {
		BillingHelper.ownedSkus.add("noads");
		buy(settings(false));
		// An owned item is reported without a purchase being made.
		assertEquals("Ad free version already purchased", ShadowToast.getTextOfLatestToast());
		BillingHelper.ownedSkus.clear();
		BillingHelper.purchaseSucceeds = true;
		SettingsActivity a = settings(false);
		buy(a);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Purchase successful", shadowOf(dialog).getTitle().toString());
		// Pressing Ok in the success dialog restarts the launcher.
		pressYes();
		Intent restart = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		Intent gameIntent = shadowOf(main).getNextStartedActivity();
		// The restarted launcher now sees the purchase and passes isnoads as true.
		assertTrue(gameIntent.getBooleanExtra("isnoads", false));
		// With noAds true the buy entry is gone; the next line's fresh screen with false shows it
		// again, because each settings call resets the static flag.
		assertNull(screen(settings(gameIntent.getBooleanExtra("isnoads", false))).findPreference("pref_buy_noads"));
		assertNotNull(screen(settings(false)).findPreference("pref_buy_noads"));
	}
}
