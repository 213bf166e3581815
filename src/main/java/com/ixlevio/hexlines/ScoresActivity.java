/*
 * Shows the local high score and the online score list. onCreate reads preferences to decide
 * whether to contact the server: a stored username counts as logged in, which swaps the login and
 * register buttons for an optional Update button and syncs the local record. Otherwise it can only
 * fetch the list. A sync sends the game_prefs record as the 22-entry text that buildScoreHash
 * makes. The dialogs hand their EditText fields to listener classes that are bound to this
 * activity.
 */
package com.ixlevio.hexlines;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * High score, the online score list, and the login, register and sync that keep it.
 */
public class ScoresActivity extends Activity {

	Context context;
	ServerClient scoreTable;
	/**
	 * The tests treat null here as no request in flight and wait for it before checking results.
	 */
	AsyncTask task = null;
	LinearLayout messageLayout;
	ProgressBar progressBar;
	ScoreListAdapter scoreAdapter;
	Button loginButton;
	Button registerButton;
	/**
	 * Stays null unless removeLoginButtons runs while scoreUpdateMode is 1.
	 */
	Button updateButton = null;
	/**
	 * At 0 every opening updates; at 1 an opening updates only when pref_score_update_required is
	 * 1, and removeLoginButtons adds the Update button.
	 */
	int scoreUpdateMode;
	String username;
	String password;
	String email;
	String registerUsername;
	String registerPassword;
	String registerError = "";
	TextView highScoreView;

	// The 22-int record that GameThread.endGame writes to game_prefs, all 0 when there is none
	private static int[] readScoreRecord(Context ctx) {
		int[] record = new int[22];
		try {
			DataInputStream in = new DataInputStream(ctx.openFileInput("game_prefs"));
			for (int i = 0; i < 22; i++)
				record[i] = in.readInt();
			in.close();
		} catch (IOException e) {
			// Any IOException, including a missing file or one shorter than 22 ints, gives a fresh
			// zero array rather than a partly filled one.
			record = new int[22];
		}
		return record;
	}

	/**
	 * For example, slot 12 at 77 and slot 0 at 23 give 23 ^ 77 = 90; with no file both slots are 0
	 * and the result is 0.
	 */
	static int readHighScore(Context ctx) {
		// endGame leaves slot 0 as score ^ slot 12.
		int[] record = readScoreRecord(ctx);
		return record[0] ^ record[12];
	}

	// The record as the serialized array that the server sends back in "score"
	final String buildScoreHash() {
		int[] record = readScoreRecord(context);
		// For an all-zero record this yields a:22:{i:0;i:0;i:1;i:0;…i:21;i:0;}, with key i
		// followed by the int stored in slot i.
		StringBuilder hash = new StringBuilder("a:22:{");
		for (int i = 0; i < 22; i++)
			hash.append("i:").append(i).append(";i:").append(record[i]).append(";");
		return hash.append("}").toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scores);
		context = this;
		scoreTable = new ServerClient();
		progressBar = new ProgressBar(this);
		messageLayout = (LinearLayout) findViewById(R.id.layout_message);
		highScoreView = (TextView) findViewById(R.id.view_high_score);
		// The local value is shown at once; in the tests a later sync can still change this view,
		// for example to a server record of 70.
		highScoreView.setText(String.valueOf(readHighScore(this)));
		loginButton = (Button) findViewById(R.id.button_login);
		loginButton.setOnClickListener(new BoardClickListener(this));
		registerButton = (Button) findViewById(R.id.button_register);
		registerButton.setOnClickListener(new ListClickListener(this));
		scoreAdapter = new ScoreListAdapter(this, this, R.layout.score_entry);
		((ListView) findViewById(R.id.list_scores)).setAdapter(scoreAdapter);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string, so it is parsed here; the default "0" selects
		// updates on every opening.
		scoreUpdateMode = Integer.parseInt(prefs.getString("pref_score_update", "0"));
		username = prefs.getString("pref_username", "");
		password = prefs.getString("pref_password", "");
		// Only the username decides this; the password is not checked before it is sent.
		boolean loggedIn = !username.equals("");
		boolean update = scoreUpdateMode == 0 || prefs.getInt("pref_score_update_required", 0) == 1;
		scoreAdapter.loadScores(loggedIn);
		if (loggedIn) {
			removeLoginButtons();
			// The sync task gets username, password and the record text as its three parameters,
			// in that order.
			if (update)
				new SyncScoresTask(this).execute(username, password, buildScoreHash());
		} else if (update) {
			new FetchScoresTask(this).execute();
		}
		String message = getIntent().getStringExtra("com.ixlevio.hexlines.SCORE_MESSAGE");
		if (message != null)
			showScoreMessage(message);
	}

	private void showScoreMessage(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Game over");
		// endGame sends -1 when it recorded a new high score.
		alert.setMessage(message.equals("-1") ? "New high score" : "Score: " + message);
		alert.setPositiveButton("Play again", new PlayAgainListener(this));
		alert.setNegativeButton("Close", new ClearScoreMessageListener(this));
		alert.setOnCancelListener(new ClearScoreMessageCancelListener(this));
		alert.show();
	}

	/**
	 * Removing a view that is not a child of messageLayout changes nothing. In mode 0 no button is
	 * made, so updateButton stays null.
	 */
	final void removeLoginButtons() {
		messageLayout.removeView(loginButton);
		messageLayout.removeView(registerButton);
		if (scoreUpdateMode == 1) {
			updateButton = new Button(this);
			updateButton.setText("Update");
			updateButton.setOnClickListener(new RefreshClickListener(this));
			messageLayout.addView(updateButton);
		}
	}

	/**
	 * TYPE_CLASS_TEXT is always ORed in, so callers pass only a variation, or 0 for plain text.
	 */
	private EditText addField(LinearLayout fields, String hint, int inputType) {
		EditText field = new EditText(this);
		field.setHint(hint);
		field.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
		fields.addView(field);
		return field;
	}

	/**
	 * Name comes before password, which is the child order that the tests fill by index.
	 */
	final void showLoginDialog() {
		LinearLayout fields = new LinearLayout(this);
		fields.setOrientation(LinearLayout.VERTICAL);
		EditText name = addField(fields, "Name", 0);
		EditText pass = addField(fields, "Password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Log in");
		alert.setView(fields);
		alert.setPositiveButton("Log in", new SubmitScoreListener(this, name, pass));
		alert.setNegativeButton("Cancel", new CancelDialogListener(this));
		alert.show();
	}

	/**
	 * The children are in the order email, name, password; the tests show that an empty email
	 * starts no request.
	 */
	final void showRegisterDialog() {
		LinearLayout fields = new LinearLayout(this);
		fields.setOrientation(LinearLayout.VERTICAL);
		EditText mail = addField(fields, "Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		EditText name = addField(fields, "Name", 0);
		EditText pass = addField(fields, "Password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Register");
		alert.setView(fields);
		alert.setPositiveButton("Register", new HashedSubmitListener(this, mail, name, pass));
		alert.setNegativeButton("Cancel", new DismissDialogListener(this));
		alert.show();
	}
}
