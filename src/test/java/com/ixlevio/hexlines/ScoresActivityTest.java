/*
 * Robolectric tests of the scores screen against a ScoreServer that each test creates anew and
 * publishes through the hexlines.server system property. The helpers seed state on both sides.
 * player registers, activates and syncs an account over HTTP. writeHighScore and logIn write the
 * file and preferences that ScoresActivity reads. Each test opens the activity, waits until its
 * task field is null, then checks toasts, dialogs, list rows and what the server stores.
 */
package com.ixlevio.hexlines;

import static com.ixlevio.hexlines.GameActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class ScoresActivityTest {

	ScoreServer server;
	/**
	 * Application context, shared by the files and preferences that the activity reads.
	 */
	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// A new server for each test keeps the accounts of one test out of the next.
		server = new ScoreServer(0);
		System.setProperty("hexlines.server", server.url());
	}

	@After
	public void stopServer() {
		// Cleared so that no later test sees the URL of a stopped server.
		System.clearProperty("hexlines.server");
		server.stop();
	}

	/**
	 * A non-null form turns the request into a POST, since setDoOutput on HttpURLConnection
	 * switches the default GET to POST. With no form it stays a GET. The body comes back as UTF-8
	 * text.
	 */
	static String get(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A game_prefs record whose high score is score: slot 0 is score ^ slot 12. */
	static int[] record(int score) {
		// For score 90, slot 0 holds 90 ^ 77 = 23 and slot 12 holds 77, so readHighScore gives 23
		// ^ 77 = 90; every other slot is 0.
		int[] record = new int[22];
		record[0] = score ^ 77;
		record[12] = 77;
		return record;
	}

	/** An active account on the server whose best record scores score. */
	void player(String name, String password, int score) throws Exception {
		get(server.url(), "action=register&email=" + name + "%40mail&player=" + name + "&pcode=" + password + "&sfs=x");
		get(server.activationLink(name), null);
		// After registering and following the activation link, this builds the same a:22 text that
		// buildScoreHash does, so the sync gives the server a record whose high score is score.
		StringBuilder text = new StringBuilder("a:22:{");
		int[] r = record(score);
		for (int i = 0; i < 22; i++)
			text.append("i:").append(i).append(";i:").append(r[i]).append(";");
		get(server.url(), "action=sync&player=" + name + "&pcode=" + password + "&score=" + URLEncoder.encode(text + "}", "UTF-8"));
	}

	void writeHighScore(int score) throws Exception {
		// Writes the 22 ints in the order that readScoreRecord reads them back.
		DataOutputStream out = new DataOutputStream(ctx.openFileOutput("game_prefs", Context.MODE_PRIVATE));
		for (int v : record(score))
			out.writeInt(v);
		out.close();
	}

	void logIn(String name, String password) {
		// commit writes synchronously, so the username is stored before the activity's onCreate
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_username", name).putString("pref_password", password).commit();
	}

	ScoresActivity open(Intent intent) throws Exception {
		// setup runs onCreate through onResume, so the request that onCreate starts is running
		// when the wait begins.
		ScoresActivity a = Robolectric.buildActivity(ScoresActivity.class, intent).setup().get();
		waitFor(() -> a.task == null);
		return a;
	}

	/** Fills the latest dialog's fields and presses its positive button. */
	static void submit(String... values) {
		// Values fill the dialog's fields by child index, so they must follow the order in which
		// the dialog added them.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
		for (int i = 0; i < values.length; i++)
			((EditText) fields.getChildAt(i)).setText(values[i]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the button's listener posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String row(ScoresActivity a, int position) {
		// These assertions start at position 1, and with two players the adapter reports 3 rows.
		return ((TextView) a.scoreAdapter.getView(position, null, null).findViewById(R.id.score_entry_usename)).getText().toString();
	}

	static boolean highlighted(ScoresActivity a, int position) {
		TextView name = (TextView) a.scoreAdapter.getView(position, null, null).findViewById(R.id.score_entry_usename);
		// Opaque black, 0xff000000, marks the logged-in player's own row.
		return name.getCurrentTextColor() == 0xff000000;
	}

	@Test
	public void registerNeedsAllFieldsAndShowsTheServersAnswer() throws Exception {
		ScoresActivity a = open(null);
		a.registerButton.performClick();
		// Email left empty: neither a request nor an account follows.
		submit("", "ann", "secret");
		assertNull(a.task);
		assertNull(server.activationLink("ann"));
		a.registerButton.performClick();
		submit("ann@mail", "ann", "secret");
		waitFor(() -> a.task == null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you for registering."));
		assertNotNull(server.activationLink("ann"));
		a.registerButton.performClick();
		// A new email with an existing name gets the server's refusal as the toast.
		submit("other@mail", "ann", "pw");
		waitFor(() -> a.task == null);
		assertEquals("Registration failed. That name is already taken.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginShowsItsErrorsThenStoresTheLoginAndSyncs() throws Exception {
		// bob is active with a record of 70; eve is registered but never activated.
		player("bob", "pw", 70);
		get(server.url(), "action=register&email=eve%40mail&player=eve&pcode=pw&sfs=x");
		ScoresActivity a;
		// Logging in while the listing is still being fetched: the server answers no one while held.
		synchronized (server) {
			a = Robolectric.buildActivity(ScoresActivity.class).setup().get();
			a.loginButton.performClick();
			submit("bob", "wrong");
		}
		waitFor(() -> a.task == null);
		assertEquals("Login failed, incorrect username/password", ShadowToast.getTextOfLatestToast());
		// No second click on loginButton: submit fills whichever dialog is now the latest.
		submit("eve", "pw");
		waitFor(() -> a.task == null);
		assertEquals("Login failed, account not active", ShadowToast.getTextOfLatestToast());
		submit("bob", "pw");
		waitFor(() -> "Successfully synchronized score list".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("bob", PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_username", ""));
		assertNull(a.loginButton.getParent());
		// The shown high score now matches bob's server record of 70.
		assertEquals("70", a.highScoreView.getText().toString());
	}

	@Test
	public void openingLoggedInSyncsTheLocalRecordAndHighlightsOwnRank() throws Exception {
		player("bob", "pw", 70);
		player("ann", "pw", 120);
		player("cid", "pw", 50);
		logIn("bob", "pw");
		// The local record of 90 beats bob's server record of 70, so the sync should push it up.
		writeHighScore(90);
		ScoresActivity a = open(null);
		assertEquals("Successfully synchronized score list", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(ctx.getFilesDir(), "game_scores").exists());
		assertEquals("90", a.highScoreView.getText().toString());
		// Ranked 120, 90, 50, bob's 90 puts him second, at position 2.
		assertEquals("2. bob", row(a, 2));
		assertTrue(highlighted(a, 2));
		assertFalse(highlighted(a, 1));
		// The server listing now holds the local 90 for bob.
		assertTrue(get(server.url(), "action=get_listing").contains("bob|90"));
	}

	@Test
	public void manualModeSyncsOnlyByTheUpdateButton() throws Exception {
		player("bob", "pw", 70);
		logIn("bob", "pw");
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_score_update", "1").commit();
		ScoresActivity a = open(null);
		// Mode 1 with no required update: opening leaves the score list file unwritten.
		assertFalse(new File(ctx.getFilesDir(), "game_scores").exists());
		a.updateButton.performClick();
		waitFor(() -> a.task == null);
		// bob is the only player, so his row is rank 1 once the button's sync finishes.
		assertEquals("1. bob", row(a, 1));
		assertEquals("70", a.highScoreView.getText().toString());
	}

	@Test
	public void loggedOutScreenShowsHighScoreAndFetchesTheListing() throws Exception {
		player("ann", "pw", 120);
		player("bob", "pw", 70);
		writeHighScore(40);
		// Not logged in: only the listing is fetched, and the local score of 40 stays as it is.
		ScoresActivity a = open(null);
		assertEquals("40", a.highScoreView.getText().toString());
		assertEquals(3, a.scoreAdapter.getCount());
		assertEquals("1. ann", row(a, 1));
		assertEquals("2. bob", row(a, 2));
	}

	@Test
	public void scoreMessageShowsNewHighScoreOrScoreAndPlayAgainStartsAGame() throws Exception {
		Intent intent = new Intent(ctx, ScoresActivity.class).putExtra("com.ixlevio.hexlines.SCORE_MESSAGE", "120");
		open(intent);
		// Any message other than -1 is shown as a plain score.
		assertEquals("Score: 120", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ScoresActivity a = open(intent.putExtra("com.ixlevio.hexlines.SCORE_MESSAGE", "-1"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New high score", shadowOf(dialog).getMessage().toString());
		// Play again starts GameActivity and finishes the scores screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
