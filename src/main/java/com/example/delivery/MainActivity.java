/*
 * Hosts the app's web pages in a WebView and decides whether the first page is the login page or
 * the main page. onCreate sets up the WebView and a JavaScript bridge, then reads a stored login
 * code. The synchronous check returns false in every case, so the login page loads first. A
 * background task then asks the server about the code and loads the main page if the answer is
 * "true". The loginCode field is shared: the bridge sets it, and startTimer passes it to the
 * notification service. Phone, map and off-site links leave the WebView for outside apps.
 */
package com.example.delivery;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Prefix for every other server URL. myWebViewClient also uses it to decide which links stay
     * inside the WebView, and the trailing slash is part of that prefix match.
     */
    public final String domainUrl = "https://app.delivery-service.example/";
    public final String loginUrl = domainUrl+"login.php";
    /**
     * An empty string means no code. It is filled from preferences in checkLoginStatus and
     * CheckLoginStatusTask, and by the bridge's setLoginCode, and startTimer reads it.
     */
    public String loginCode = "";
    public final String checkLoginUrl = domainUrl+"app/checkLogin.php";
    private static final String CHANNEL_ID = "notification_channel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        createNotificationChannel();

        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Replaces the whole default user-agent string with this value on every request the
        // WebView makes.
        webSettings.setUserAgentString("appBrowser");

        // Exposes the bridge to page JavaScript as the global object Android, so pages can call
        // Android.setLoginCode(...) and Android.setReceiveNotifications(...).
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");


        webView.setWebViewClient(new myWebViewClient());


        boolean isLoggedIn = false;
        try {
            isLoggedIn = checkLoginStatus();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // If the server accepts the stored code, CheckLoginStatusTask.onPostExecute later loads
        // domainUrl over the login page started here.
        if (!isLoggedIn) {
            showWebViewLogin();
        } else {
            showWebView();
        }

    }
    @Override
    public void onBackPressed() {}
    private boolean checkLoginStatus() throws ExecutionException, InterruptedException {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        loginCode = sharedPref.getString("loginCode", "");
        // With no stored code the server is never contacted, and the login page stays.
        if(!loginCode.equals("")) {
            CheckLoginStatusTask checkLoginStatusTask = new CheckLoginStatusTask(this);
            // Checks in the background; onPostExecute opens the main page if the server accepts the code
            checkLoginStatusTask.execute();
        }
        return false;
    }

    /**
     * Sends the code held in the field at call time, so a code set later reaches the service only
     * through a later call. startForegroundService requires the service to call startForeground
     * soon, which NotificationService does at the top of onStartCommand.
     */
    public void startTimer(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra("loginCode", loginCode); // add login code as extra data
        ContextCompat.startForegroundService(context, intent);
    }
    /**
     * Stopping the service runs its onDestroy, which cancels the polling timer.
     */
    public void stopTimer(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        context.stopService(intent);
    }

    private class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Handle phone number links (tel:)
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("geo:") || !url.startsWith(domainUrl)) {
                // Handle geo links; other sites open outside the app too, away from the bridge
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            return false;
        }
    }

    private void showWebViewLogin(){
        webView.loadUrl(loginUrl);
    }
    private void showWebView(){
        webView.loadUrl(domainUrl);
    }


    /**
     * Registering a channel whose ID already exists does not make a duplicate, so each onCreate
     * can run this.
     */
    private void createNotificationChannel() {
        // Create the notification channel
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Notification Channel",
                NotificationManager.IMPORTANCE_DEFAULT);

        // Register the channel with the system
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private class CheckLoginStatusTask extends AsyncTask<Void, Void, Boolean> {
        private final Context mContext;

        public CheckLoginStatusTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isLoggedIn = false;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            loginCode = sharedPref.getString("loginCode", "");
            try {
                // The code goes into the query string as it is, for example
                // ...app/checkLogin.php?code=abc.
                URL url = new URL(checkLoginUrl+"?code="+loginCode);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                int responseCode = urlConnection.getResponseCode();
                // Any status other than 200 leaves the result false, so the login page stays.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream responseStream = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                    // Only the first line of the body is read, and it must be exactly "true";
                    // "True" or "true " count as not logged in.
                    String response = reader.readLine();
                    if (response != null && response.equals("true")) {
                        isLoggedIn = true;
                    }
                    responseStream.close();
                }
                urlConnection.disconnect();
            } catch (IOException e) {
                // A network failure also leaves the result false.
                e.printStackTrace();
            }
            return isLoggedIn;
        }

        @Override
        protected void onPostExecute(Boolean isLoggedIn) {
            // onPostExecute runs on the UI thread, which is where loadUrl must be called.
            if (isLoggedIn) {
                showWebView();
            }
        }
    }

}
