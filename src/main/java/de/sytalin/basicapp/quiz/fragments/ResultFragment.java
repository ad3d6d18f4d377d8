/*
 * Shows the score of a finished quiz and lets the player send a name to a highscore server.
 * Colors, drawables, the quiz id and navigation to the overview or highscore screen come from the
 * host activity through QuizInterface, and the Quiz must be passed in with setQuiz before the view
 * is built. Pressing save starts a SaveRequest task that makes two POSTs off the main thread: one
 * gets a save URL and a sender key, the other posts the score. The fragment is retained across
 * configuration changes so a running task lives on, while its progress dialog is rebuilt with each
 * new view.
 */
package de.sytalin.basicapp.quiz.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.helpers.NavigationHelper;
import de.sytalin.basicapp.quiz.QuizButtonIconStateDrawable;
import de.sytalin.basicapp.quiz.QuizInterface;
import de.sytalin.basicapp.quiz.model.Quiz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields set in onCreateView belong to the current view and are replaced each time the view is
 * rebuilt; quiz, navihelper and saveRequest outlive the view because the instance is retained.
 */
public class ResultFragment extends Fragment {
    /**
     * Interface of the parent quiz activity
     */
    QuizInterface parentQuizActivity;
    /**
     * Current view of the fragment
     */
    View mView;
    /**
     * Textview with achived points
     */
    TextView textAchievedPoints;
    /**
     * Editext to save name for highscore
     */
    EditText editTextName;
    /**
     * Abort button
     */
    Button btnLeave;
    /**
     * Save button
     */
    Button btnSave;
    /**
     * Navigation helper
     */
    NavigationHelper navihelper;

    /**
     * Current active quiz object
     */
    private Quiz quiz;

    /**
     * The running save request, whose progress dialog goes and comes again with the view
     */
    private SaveRequest saveRequest;

    @Override
    public void onAttach(Activity activity) {
        // The cast below runs on every attach, including after a configuration change, so
        // parentQuizActivity always points at the current host rather than a destroyed one.
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            this.parentQuizActivity = (QuizInterface) activity;
        } catch (ClassCastException e) {
            // The message names the activity so a wrongly wired host fails at attach time instead
            // of later in a button handler.
            throw new ClassCastException(activity.toString()
                    + " must implement QuizInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With a retained instance, onCreate runs only once, so navihelper is fetched a single
        // time and kept across rotations.
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // Retrieve the navigation helper manager
        this.navihelper = NavigationHelper.getInstance(
                getActivity().getApplicationContext(),
                getString(R.string.VBM_Core_Name));
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is not attached to the container here; the fragment manager attaches
        // it.
        mView = inflater
                .inflate(R.layout.quiz_fragment_result, container, false);

        // Apply a background custom drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mView.findViewById(R.id.layout_quiz_result_bottom).setBackground(
                    parentQuizActivity.getBarDrawable());
        else
            mView.findViewById(R.id.layout_quiz_result_bottom)
                    .setBackgroundDrawable(parentQuizActivity.getBarDrawable());

        // Same API split as above: setBackground exists only from Jelly Bean on, older devices
        // take the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mView.findViewById(R.id.layout_quiz_result_top).setBackground(
                    parentQuizActivity.getBarDrawable());
        else
            mView.findViewById(R.id.layout_quiz_result_top).setBackgroundDrawable(
                    parentQuizActivity.getBarDrawable());

        TextView textTitle = (TextView) mView
                .findViewById(R.id.text_quiz_result_highscore);
        textTitle.setTextColor(parentQuizActivity.getTextColors());

        // Set current achieved points text into the correct textview
        textAchievedPoints = (TextView) mView
                .findViewById(R.id.text_quiz_result_achievedPoints);
        // Needs setQuiz to have been called first; with no quiz set, getResult is called on null
        // and view creation fails. The empty string turns the numeric result into text.
        textAchievedPoints.setText(quiz.getResult() + "");

        // Text edit for name input
        editTextName = (EditText) mView.findViewById(R.id.editText_quiz_name);
        // The listener only clears an error; the error itself is set by the save button when the
        // name is blank.
        editTextName.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any non-empty input clears the error marker, even whitespace, although the save
                // check below trims the name.
                if (s.length() > 0) {
                    editTextName.setError(null);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        // Create the abort button with a custom background and with an overlay
        // graphic
        btnLeave = (Button) mView.findViewById(R.id.btn_quiz_result_Leave);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            btnLeave.setBackground(parentQuizActivity.getBarButtonDrawable());
        else
            btnLeave.setBackgroundDrawable(parentQuizActivity
                    .getBarButtonDrawable());
        btnLeave.setTextColor(parentQuizActivity.getTextColors());

        // A one-element icon array is wrapped so the button's top icon is drawn through
        // QuizButtonIconStateDrawable with the navigation helper rather than as a plain drawable.
        Drawable[] icons = new Drawable[1];
        icons[0] = getResources().getDrawable(R.drawable.ic_exit);
        QuizButtonIconStateDrawable stateDrawable = new QuizButtonIconStateDrawable(
                icons, navihelper);
        btnLeave.setCompoundDrawablesWithIntrinsicBounds(null, stateDrawable,
                null, null);

        // Leaving does not cancel a running save; the task keeps going.
        btnLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Return to the quiz overview
                parentQuizActivity.showOverview();
            }
        });

        // Set custom background and an overlay icon
        btnSave = (Button) mView.findViewById(R.id.btn_quiz_result_Save);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            btnSave.setBackground(parentQuizActivity.getBarButtonDrawable());
        else
            btnSave.setBackgroundDrawable(parentQuizActivity
                    .getBarButtonDrawable());
        btnSave.setTextColor(parentQuizActivity.getTextColors());

        // Second icon wrapper, built the same way as the leave button's but with the highscore
        // icon.
        Drawable[] icons2 = new Drawable[1];
        icons2[0] = getResources().getDrawable(R.drawable.ic_highscore);
        QuizButtonIconStateDrawable stateDrawable2 = new QuizButtonIconStateDrawable(
                icons2, navihelper);
        btnSave.setCompoundDrawablesWithIntrinsicBounds(null, stateDrawable2,
                null, null);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create and run the save request
                String name = editTextName.getText().toString();
                // A name of only spaces counts as empty, yet the untrimmed text is what gets sent;
                // for example "  Max " passes and is sent with its spaces.
                if (name.trim().length() > 0) {
                    // Each click makes a new task, since an AsyncTask can run only once; a retry
                    // after failure therefore starts a fresh request.
                    saveRequest = new SaveRequest(
                            editTextName.getText().toString());
                    saveRequest.execute();
                } else {
                    editTextName.setError("Bitte Name eingeben");
                }

            }
        });

        // a save still running shows its progress on the recreated activity
        if (saveRequest != null && saveRequest.getStatus() == AsyncTask.Status.RUNNING) {
            // After a rotation the task is still running but its old dialog was dismissed in
            // onDestroyView, so onPreExecute is called by hand to show a new dialog on the new
            // activity and store it in progressDialog.
            saveRequest.onPreExecute();
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        // the progress dialog belongs to the window of the activity that goes with the view
        if (saveRequest != null && saveRequest.progressDialog != null) {
            // Without this dismissal the dialog would stay bound to the destroyed activity's
            // window; onCreateView puts up a new one if the task is still running.
            saveRequest.progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Getter for the Quiz object
     *
     * @return Quiz object
     */
    public Quiz getQuiz() {
        return quiz;
    }

    /**
     * Setter for the Quiz object
     *
     * @param quiz Quiz object
     */
    public void setQuiz(Quiz quiz) {
        this.quiz = quiz;
    }

    /**
     * Helper task that sends the save result to the server
     */
    class SaveRequest extends AsyncTask<String, String, Boolean> {

        /**
         * Replaced each time onPreExecute runs, so it always refers to the dialog shown on the
         * latest activity, and onPostExecute dismisses that one.
         */
        ProgressDialog progressDialog;
        /**
         * Fixed at construction; doInBackground ignores its params and reads this field instead.
         */
        private String playerName;

        public SaveRequest(String playerName) {
            this.playerName = playerName;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread, either from execute() or from onCreateView, and needs an
            // attached activity.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Highscore wird gespeichert");
            progressDialog.show();
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Passing true may interrupt the network call; a cancelled AsyncTask
                            // calls onCancelled instead of onPostExecute, so neither dialog nor
                            // navigation follows.
                            SaveRequest.this.cancel(true);
                        }
                    });
        }

        /**
         * Returns true for failure and false for success. error starts true and turns false only
         * when both server replies parse and report error false; any exception, non-200 status or
         * JSON problem leaves it true.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Do a first request for the save URL and key
            boolean error = true;
            // Create new HTTP client
            AndroidHttpClient httpClient = AndroidHttpClient
                    .newInstance(Quiz.USERAGENT);
            try {

                // Retrieve the AndroidID as location ID
                String location = Settings.Secure.getString(getActivity()
                        .getContentResolver(), Settings.Secure.ANDROID_ID);
                // Create the secret
                String secret = Quiz.KEYKEY + location;
                // The secret is the Quiz.KEYKEY constant joined with the device's ANDROID_ID,
                // hashed with SHA-1 and hex encoded, which gives 40 hex characters; getBytes uses
                // the platform default charset.
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(secret.getBytes());
                String secretHashed = new String(Hex.encodeHex(digest.digest()));

                // First POST request to retrieve the save URL and key from
                // the server
                HttpPost postRequest = new HttpPost(Quiz.KEYURL);
                postRequest.setHeader("User-Agent", Quiz.USERAGENT);

                // The post parameters to request the save URL and key
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        2);
                // The form fields carry the plain device id under "date" and the hash under
                // "location"; the server reads them by these names.
                nameValuePairs.add(new BasicNameValuePair("date", location));
                nameValuePairs
                        .add(new BasicNameValuePair("location", secretHashed));
                postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(postRequest);

                StatusLine statusLine = response.getStatusLine();
                // A non-200 reply skips parsing and goes to the else branch, which throws so the
                // outer catch marks the save as failed.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    String jsonData = out.toString();
                    String url = "";
                    String key = "";
                    // Reset to true so that if getString throws before getBoolean runs, the first
                    // reply still counts as a failure.
                    error = true;
                    try {
                        JSONObject jObject = new JSONObject(jsonData);
                        url = jObject.getString("url");
                        key = jObject.getString("key");
                        // The server's own error flag decides whether the second request is made
                        // at all.
                        error = jObject.getBoolean("error");
                    } catch (JSONException e1) {
                        error = true;
                        Log.e("SAVEREQUEST", e1.getMessage(), e1);
                    }
                    if (!error) {
                        // Close connection from the first request and start
                        // with a new one
                        String saveURL = url + "/save";
                        // The first client is closed before a new one is made; the finally block
                        // closes only whichever client httpClient holds at that point.
                        httpClient.close();
                        httpClient = AndroidHttpClient
                                .newInstance(Quiz.USERAGENT);
                        postRequest = new HttpPost(saveURL);
                        postRequest.setHeader("User-Agent", Quiz.USERAGENT);

                        // The post parameters to save the highscore
                        List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>(
                                5);
                        nameValuePairs2.add(new BasicNameValuePair("device",
                                location));
                        nameValuePairs2.add(new BasicNameValuePair("quiz",
                                parentQuizActivity.getQuizId()));
                        // The score is read from quiz here on the worker thread, the same value
                        // shown in textAchievedPoints.
                        nameValuePairs2.add(new BasicNameValuePair("points",
                                quiz.getResult() + ""));
                        nameValuePairs2
                                .add(new BasicNameValuePair("name", playerName));
                        // The key from the first reply is sent back as "sender" to tie this save
                        // to that first exchange.
                        nameValuePairs2.add(new BasicNameValuePair("sender",
                                key));
                        postRequest.setEntity(new UrlEncodedFormEntity(
                                nameValuePairs2));

                        Log.d("SAVEREQUEST REQUEST", postRequest.getURI()
                                .toString());

                        // Start request
                        response = httpClient.execute(postRequest);

                        statusLine = response.getStatusLine();
                        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                            ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                            response.getEntity().writeTo(out2);
                            out2.close();
                            // Request returns a jsonp object
                            jsonData = out2.toString();
                            Log.d("SAVEREQUEST Result", jsonData);
                            // Strips a JSONP wrapper: for cb({"error":false}) the text from just
                            // after the first "(" up to the last ")" is {"error":false}. With no
                            // parentheses, substring(0, -1) throws, and the outer catch marks the
                            // save as failed.
                            String jsonData2 = jsonData.substring(
                                    jsonData.indexOf("(") + 1,
                                    jsonData.lastIndexOf(")"));
                            try {
                                JSONObject jObject = new JSONObject(jsonData2);
                                error = jObject.getBoolean("error");
                            } catch (JSONException e1) {
                                error = true;
                                Log.e("SAVEREQUEST", e1.getMessage(), e1);
                            }
                        } else {
                            // Close the connection
                            response.getEntity().getContent().close();
                            // Content is closed before throwing so the connection is released; the
                            // exception lands in the outer catch.
                            throw new IOException(statusLine.getReasonPhrase());
                        }
                    }

                } else {
                    // Close the connection
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }

            } catch (Exception e) {
                // Catches everything, including the hash setup, URL problems and the substring
                // case above, so the task always finishes with a result instead of crashing.
                error = true;
                Log.e("SAVEREQUEST", e.getMessage(), e);
            } finally {
                // Runs on both success and failure, closing the client of whichever request ran
                // last.
                if (httpClient != null
                        && httpClient.getConnectionManager() != null) {
                    httpClient.close();
                }
            }

            return error;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // progressDialog is the one from the latest onPreExecute, so on a recreated view it is
            // the dialog on the new activity.
            progressDialog.dismiss();
            // true here means failure, because doInBackground returns its error flag.
            if (result) {
                // Create alert dialog with ok-button and title
                Drawable alertIcon = getResources().getDrawable(
                        android.R.drawable.ic_dialog_alert);
                // The stock alert icon is tinted black with SRC_ATOP, which keeps its shape and
                // replaces its color.
                alertIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                AlertDialog errorDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(
                                "Highscore konnte nicht gespeichert werden! M\u00f6chten Sie es erneut versuchen?")
                        .setTitle("Fehler")
                        .setPositiveButton(R.string.ok,

                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // OK only closes the dialog and keeps the user on this
                                        // screen with the name filled in; pressing save again
                                        // starts a new SaveRequest.
                                        dialog.dismiss();

                                    }

                                })
                        .setNegativeButton(R.string.cancel,

                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Return to the quiz overview
                                        parentQuizActivity.showOverview();

                                    }

                                }).setIcon(alertIcon).create();
                // Touching outside does not close it, so the user has to pick retry or cancel.
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.show();
            } else {
                // Show the highscore after saving
                parentQuizActivity.showHighscore();
            }
        }

    }
}
