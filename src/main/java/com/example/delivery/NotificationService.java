/*
 * Runs as a foreground service that polls the server for notifications and posts each one as a
 * system notification. onStartCommand shows a persistent notification, then starts a Timer whose
 * task launches a GetDataTask with the login code from the starting intent. GetDataTask first
 * requires a network and an HTTP 200 from the server's base URL. It then downloads the
 * notification list, parses it as a JSON array of objects with title and message, and passes the
 * two arrays to sendNotifications. Stopping the service cancels the timer in onDestroy.
 */
package com.example.delivery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

    private static final String CHANNEL_ID = "bg_running";
    private static final CharSequence CHANNEL_NAME = "Background running";
    /**
     * Static, so it keeps counting across polls. It starts above 1 because id 1 belongs to the
     * foreground notification.
     */
    private static int notificationId = 2;
    MainActivity mainActivity = new MainActivity();
    public final String notificationUrl = mainActivity.domainUrl+"app/notifications.php";

    private Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        createNotificationChannel();

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("DeliveryApp")
                .setContentText("Notification service is working in background")
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
        // This must run soon after startForegroundService, or the system stops the app. Id 1 keeps
        // this notification separate from the counter-based ones.
        startForeground(1, notification);


        // The first run comes at once (delay 0), then one runs every 5000 ms on the Timer's own
        // thread.
        timer = new Timer();
        // Poll the server for new notifications every 5 seconds
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try{
                    // Because of START_STICKY, the system may restart the service with a null
                    // intent. This check then makes every tick return without a request, and a
                    // missing extra does the same.
                    if (intent == null || intent.getStringExtra("loginCode") == null) {
                        return;
                    }
                    String code = intent.getStringExtra("loginCode");
                    GetDataTask getDataTask = new GetDataTask(getBaseContext());
                    // For example, code abc requests .../app/notifications.php?code=abc.
                    getDataTask.execute(notificationUrl+"?code="+code);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 0, 5000);

        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }


    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // timer is null if the service is destroyed before onStartCommand ran.
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * Pairs titles[i] with messages[i], so messages must be at least as long as titles.
     */
    private void sendNotifications(String[] titles, String[] messages) {
         NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        for (int i = 0; i < titles.length; i++) {
            Intent intent = new Intent(this, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same
            // PendingIntent, and tapping any of them opens MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher_foreground)
                    .setContentTitle(titles[i])
                    .setContentText(messages[i])
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);
            // A new id for each notification makes them stack instead of replacing each other. Two
            // items in the first poll get ids 2 and 3, and the next poll continues at 4.
            notificationManager.notify(notificationId++, builder.build());
        }
    }





    class GetDataTask extends AsyncTask<String, Void, String> {

        private final Context mContext;

        public GetDataTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null when there is no network, the server check fails, or the download throws.
            // onPostExecute then posts nothing.
            String result = null;
            if (isInternetAvailable()) {
                try {
                    URL url = new URL(params[0]);

                    // Lines are joined without separators, which is fine for JSON but drops any
                    // line breaks inside the body.
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    result = response.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
        // Checks for an active network and that the server answers with HTTP 200
        private boolean isInternetAvailable() {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    try {
                        // Probes the server's base URL rather than a general host. A 1500 ms
                        // connect timeout keeps the check short when the server cannot be reached.
                        HttpURLConnection urlc = (HttpURLConnection) (new URL(mainActivity.domainUrl).openConnection());
                        urlc.setRequestProperty("User-Agent", "Android Check Server");
                        urlc.setRequestProperty("Connection", "close");
                        urlc.setConnectTimeout(1500);
                        urlc.connect();
                        int responseCode = urlc.getResponseCode();
                        urlc.disconnect();
                        return (responseCode == HttpURLConnection.HTTP_OK);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the main thread. For example, [{"title":"A","message":"B"}] gives titles
            // {"A"} and messages {"B"}, so one notification is posted, while [] gives empty arrays
            // and posts none.
            String[] myTitles = null;
            String[] myMessages = null;

            if (result != null) {
                try {
                    JSONArray notificationArray = new JSONArray(result);
                    myTitles = new String[notificationArray.length()];
                    myMessages = new String[notificationArray.length()];

                    for (int i = 0; i < notificationArray.length(); i++) {
                        JSONObject notificationObject = notificationArray.getJSONObject(i);
                        myTitles[i] = notificationObject.getString("title");
                        myMessages[i] = notificationObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Null here means the body was not a JSON array, so nothing is posted.
                if (myTitles != null) {
                    sendNotifications(myTitles, myMessages);
                }
            }

        }
    }
}
