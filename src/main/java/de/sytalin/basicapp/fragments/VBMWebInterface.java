/*
 * Exposes native app functions to JavaScript running in a WebView, as methods marked with
 * @JavascriptInterface. Through it the page reads menu items and table rows from SQLite as JSON,
 * the quiz file at quizPath and an ID taken from its file name, the package name, and the device's
 * ANDROID_ID. Calls that touch the UI move to the UI thread of the Activity held as context.
 * getQuizApi starts an AsyncTask that posts a device-derived key to a server and hands the reply
 * back by loading a javascript: URL into the stored WebView, so setWebView must be called before
 * it.
 */
package de.sytalin.basicapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.helpers.FileHelper;
import de.sytalin.basicapp.helpers.SQLiteHelper;
import de.sytalin.basicapp.model.MenuConfigItem;
import de.sytalin.basicapp.quiz.model.Quiz;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VBMWebInterface 	{
    /**
     * Target for the javascript: callbacks of getQuizApi; it is read when a request is created, so
     * it must be set before that call.
     */
    WebView mWebView = null;
    Activity callerActivity;
    /**
     * Cast to Activity by terminateQuiz, popupImage and their dialogs, so those calls need an
     * Activity here.
     */
    Context context;

    /**
     * Prefix joined with the page's src by plain concatenation in popupImage, so it needs its own
     * trailing separator, e.g. "/sdcard/content/" plus "img/a.png".
     */
    private String contentPath = "";
    /**
     * Full path of the quiz JSON file; getQuiz reads it and getQuizID derives the ID from its last
     * segment.
     */
    private String quizPath = "";


    /**
     * Instantiate the interface and set the context
     */
    public VBMWebInterface(Context c) {
        context = c;
    }

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String path) {
        contentPath = path;
    }

    public Activity getCallerActivity() {
        return callerActivity;
    }

    public void setCallerActivity(Activity callerActivity) {
        this.callerActivity = callerActivity;
    }

    public void setQuizPath(String path) {
        quizPath = path;
    }

    public String getQuizPath() {
        return quizPath;
    }

    public void setWebView(WebView webview) {
        this.mWebView = webview;
    }

    public WebView getWebView() {
        return mWebView;
    }


    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }


    @JavascriptInterface
    public String getRandomEntry (String table, String orderfields, int count) {
        ArrayList<MenuConfigItem> menuConfigItemArrayList = SQLiteHelper.queryMenuConfigItems(context, table, orderfields, count);
        // The table, order fields and count go to the helper unchanged, and Gson serializes the
        // returned beans as a JSON array of objects.
        Gson gson = new Gson();

        //Convert from Bean to JSON
        String listJSON = gson.toJson(menuConfigItemArrayList.toArray());
        return listJSON;
    }

    /**
     * get the package name form the app to use for content.
     * @return String with the package name.
     */
    @JavascriptInterface
    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Queries the given columns (comma separated) of a table and returns the rows as JSON.
     */
    @JavascriptInterface
    public String querySqlite (String target, String tablename, String columns, String limit, String sort) {
        String json;
        try {
            // The columns arrive as one comma-separated string, e.g. "id,title" becomes
            // ["id","title"]; spaces after commas stay part of the names.
            String[] columnArray = columns.split(",");
            // Each row comes back as a map of strings, so Gson turns the list into an array of
            // JSON objects; sort and limit are passed through as given.
            List<HashMap<String, String>> resultList = SQLiteHelper.querySqlite(context, target, tablename, columnArray, null, null, null, sort, limit);
            Gson gson = new Gson();

            //Convert from Bean to JSON
            json = gson.toJson(resultList);
        }catch (Exception ex) {
            Log.e("ERROR", ex.getMessage());
            // Any failure, including a null columns string, yields an empty string rather than
            // JSON, so the page must check for that.
            json="";
        }

        return json;
    }


    /**
     * End the current activity callback from the web page; the bridge runs on a background
     * thread, so the dialog is shown on the UI thread
     */
    @JavascriptInterface
    public void terminateQuiz() {

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog asks before leaving; only the OK button finishes the Activity.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // Setting Dialog Message
                alertDialogBuilder.setMessage(context.getString(R.string.quiz_leave_message))
                                .setTitle(context.getString(R.string.quiz_leave_title));


                // Setting OK Button
                alertDialogBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        ((Activity) context).finish();
                    }
                });

                // Setting Cancel Button
                alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel only lets the dialog close, so the quiz stays open.
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                    }
                });

                AlertDialog quizLeaveDialog = alertDialogBuilder.create();
                quizLeaveDialog.show();
            }
        });


    }

    @JavascriptInterface
    public String getQuiz() {
        String json = "";
        File quizFile = new File(quizPath);
        // A missing file or a read error leaves the empty string, so the page gets "" rather than
        // an exception.
        if (quizFile.exists()) {
            try {
                json = FileHelper.readFile(quizPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    @JavascriptInterface
    public String getQuizID() {
        // The ID is the last path segment minus ".json", e.g. "/x/quizzes/q12.json" gives "q12";
        // an empty quizPath gives "".
        String[] pathElements = quizPath.split("\\/");
        String id = pathElements[pathElements.length-1];
        id = id.replace(".json","");
        return id;
    }


    /**
     * get device id
     * @return String with device id.
     */
    @JavascriptInterface
    public String getDeviceID() {
        String deviceId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return  deviceId;
    }



    @JavascriptInterface
    public void getQuizApi(String successfunction) {
        // The callback name is carried through to onPostExecute; the request runs off the UI
        // thread and this method returns at once.
        KeyRequest r = new KeyRequest(successfunction, mWebView);
        r.execute();

    }


    /**
     * doInBackground yields either the server body or a JSON error object, and onPostExecute,
     * which AsyncTask runs on the UI thread, turns that into a JavaScript call on quizView.
     */
    class KeyRequest extends AsyncTask<String, String, String>
    {
        private final WebView quizView;
        String successfunction;

        public KeyRequest(String successfunction, WebView quizView) {
            this.successfunction = successfunction;
            this.quizView = quizView;
        }

        @Override
        protected String doInBackground(final  String... args)
        {

            String result = "";
            try {
                String deviceId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // The key is the hex SHA-1 of Quiz.KEYKEY followed by the device ID, 40 lowercase
                // hex characters; getBytes uses the platform default charset.
                String keyString = Quiz.KEYKEY + deviceId;
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(keyString.getBytes());
                String key = new String(Hex.encodeHex(digest.digest()));


                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(Quiz.KEYURL);
                httpPost.setHeader("User-Agent", Quiz.USERAGENT);

                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                // The form fields are named "date" and "location" but carry the device ID and the
                // derived key.
                nameValuePairs.add(new BasicNameValuePair("date", deviceId));
                nameValuePairs.add(new BasicNameValuePair("location", key));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));


                HttpResponse response = httpclient.execute(httpPost);
                StatusLine statusLine = response.getStatusLine();
                // Only HTTP 200 yields a body; any other status closes the stream and throws,
                // landing in the catch like a network failure.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    result = out.toString();
                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            }
            catch( Exception e)
            {
                e.printStackTrace();
                // Every failure becomes {"error":true,"url":"","key":"","debugMessage":...}, the
                // shape onPostExecute checks, so the page is sent to noConnection().
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("error",true);
                    jsonObj.put("url","");
                    jsonObj.put ("key", "");
                    jsonObj.put("debugMessage", e.getMessage());
                    result = jsonObj.toString();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    result="";
                }

            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result)
        {
            JSONObject jsonObj;
            boolean error=false;
            try {
                jsonObj = new JSONObject(result);
                // getBoolean throws if "error" is missing, so a server body must carry
                // "error":false to reach the success branch; non-JSON and an empty result also end
                // in noConnection().
                error = jsonObj.getBoolean("error");
                if (error) {
                    quizView.loadUrl("javascript:noConnection();");
                } else {
                    // escape the response and callback name so they stay inside the single-quoted JavaScript strings
                    String escapedResult = escapeJsString(result);
                    String escapedFunction = escapeJsString(successfunction);
                    // The page's web2native.returnValue receives the raw reply and the callback
                    // name as two string arguments.
                    quizView.loadUrl("javascript:web2native.returnValue('"+escapedResult+"','"+escapedFunction+"')");
                }
            } catch (JSONException e) {
                quizView.loadUrl("javascript:noConnection();");
            }


        }

        private String escapeJsString(String value) {
            if (value == null) {
                return "";
            }
            // Backslash is escaped first so the later escapes are not doubled; "%" becomes "%25"
            // so that decoding of the javascript: URL restores it instead of reading a percent
            // sequence, e.g. "50%" reaches the page as "50%".
            return value.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r")
                    .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
                    .replace("%", "%25");
        }
    }

    @JavascriptInterface
    public void popupImage(final String src) {

        // the bridge runs on a background thread; the dialog is made on the UI thread
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_image);

                String imagefile = contentPath + src;

                ImageView image = (ImageView) dialog.findViewById(R.id.img_popup);
                BitmapDrawable bd = new BitmapDrawable(context.getResources(), imagefile );
                // A BitmapDrawable built from a path has a null bitmap when the file can't be
                // decoded; then no dialog is shown.
                if (bd.getBitmap() == null) {
                    // no image at that path
                    return;
                }
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                float newSize;
                // The target is 70% of the shorter screen side, e.g. 1080x1920 gives 756.
                if (width > height) {
                    newSize = height * 0.7f;
                } else {
                    newSize = width * 0.7f;
                }

                BitmapDrawable bdr = resize(newSize,newSize,bd);

                image.setImageDrawable(bdr);
                dialog.show();
            }
        });
    }

    /**
     * Scales by the smaller of the two ratios so the image fits inside sx by sy with its aspect
     * ratio kept, e.g. 1000x500 into 756x756 gives scale 0.756 and 756x378; images smaller than
     * the box are enlarged.
     */
    private BitmapDrawable resize(float sx, float sy, BitmapDrawable bdImage) {
        Bitmap  bitmapOrig = bdImage.getBitmap();

        // calculate the scale
        float scaleWidth = sx/bitmapOrig.getWidth();
        float scaleHeight = sy/bitmapOrig.getHeight();

        // createa matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map by the smaller scale, keeping its aspect ratio
        float scale = Math.min(scaleWidth, scaleHeight);
        matrix.postScale(scale, scale);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrig, 0, 0,
                bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrix, true);

        BitmapDrawable bitmapDrawableResized = new BitmapDrawable(context.getResources(), resizedBitmap);

        return bitmapDrawableResized;

    }



}
