/*
 * Checks off the main thread whether a newer version of the app is published. It downloads an XML
 * document and compares its appVersion attribute with the installed version through AppUtils. A
 * single shared instance holds the application context, which setContext must supply before
 * checkVersion or isCheckDue run, and a checking flag that turns away a second request while one
 * is running. The outcome reaches the caller's listener and, as a local broadcast with three
 * boolean extras, any other observer. isCheckDue uses stored preferences to decide whether a new
 * check should start, comparing calendar months with the last check date.
 */
package com.zalsara.MultiPresenter.manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalsara.MultiPresenter.Application.AppUtils;

/**
 * Class used to check whether a newer Android version of the application
 * is available.
 */

public class VersionChecker {
    // Static singleton instance
    private static VersionChecker instance = new VersionChecker();

    // Application Context
    private Context context;

    // Is a check in progress ?
    private boolean checking;

    // Private constructor prevents instantiation
    private VersionChecker() {

    }

    /**
     * Returns the eagerly created instance shared by all callers, so its context and checking flag
     * are process-wide.
     */
    public static VersionChecker getInstance() {
        return instance;
    }

    /**
     * Launch a version check
     * @param atLaunch If true, the check is made at the application launch
     * @param listener A VersionCheckListener callback
     */
    public void checkVersion(final boolean atLaunch, final VersionCheckListener listener) {
        // A call made while a check is running is dropped without notifying its listener, because
        // checking is cleared only in onPostExecute.
        if(checking) {
            return;
        }

        checking = true;

        // doInBackground runs on a worker thread with the single URL passed to execute, and its
        // string is then delivered to onPostExecute on the main thread.
        new AsyncTask<String, Void, String>() {

            // Returns the whole body with its lines joined without line breaks, or an empty string
            // when the status is not 200 or any connection or read error occurs, which
            // onPostExecute treats as failure.
            protected String doInBackground(String... urls) {
                StringBuilder sb = new StringBuilder();
                HttpURLConnection httpUrlConnection = null;

                try {
                    URL url = new URL(urls[0]);
                    httpUrlConnection = (HttpURLConnection) url.openConnection();
                    // Five-second limits for connecting and for each read keep an unresponsive
                    // server from holding the task open indefinitely.
                    httpUrlConnection.setConnectTimeout(5000);
                    httpUrlConnection.setReadTimeout(5000);
                    httpUrlConnection.connect();

                    if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = httpUrlConnection.getInputStream();
                        InputStreamReader irs = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(irs);

                        String s;
                        while ((s = bufferedReader.readLine()) != null) {
                            sb.append(s);
                        }

                        bufferedReader.close();
                        irs.close();
                        inputStream.close();
                    }
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                catch (ProtocolException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    // disconnect runs on success and failure alike, releasing the connection
                    // whether or not a body was read.
                    if(httpUrlConnection != null) {
                        httpUrlConnection.disconnect();
                    }
                }

                return sb.toString();
            }

            // success starts true only for a non-empty body and is cleared when no appVersion is
            // found or the comparison throws; foundNewVersion is set only when compareVersion
            // returns 1, so it is never true while success is false.
            protected void onPostExecute(String response) {
                boolean success = false;
                boolean foundNewVersion = false;

                if(response != null && response.length() > 0) {
                    success = true;

                    String version = null;
                    try {
                        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                        XmlPullParser xpp = xmlPullParserFactory.newPullParser();
                        xpp.setInput(new StringReader(response));

                        int eventType = xpp.getEventType();
                        String tag;
                        // Every start tag is examined, so if several multipresenter elements
                        // appear the last one's appVersion wins, and one without the attribute
                        // resets version to null.
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if(eventType == XmlPullParser.START_TAG) {
                                tag = xpp.getName();
                                if (tag.equals("multipresenter")) {
                                    version = xpp.getAttributeValue(null, "appVersion");
                                }
                            }

                            eventType = xpp.next();
                        }
                    }
                    catch(XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A parse error keeps whatever version was read before it, so a document that
                    // breaks after the element still counts as a successful check.
                    if(version != null && version.length() > 0) {
                        try {
                            // Only a return value of exactly 1 marks the published version as
                            // newer; any other value leaves foundNewVersion false.
                            if (AppUtils.compareVersion(context, version) == 1) {
                                foundNewVersion = true;
                            }
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            success = false;
                        }
                    }
                    else {
                        success = false;
                    }
                }

                // Store the current date as last check date
                AppPreferences.getInstance().setVersionCheckDate(VersionChecker.this.context, new Date());

                // The check date was stored above even when the check failed, so a failed check
                // still postpones the next due check; the flag is cleared before callbacks so a
                // listener may start a new check.
                checking = false;

                if(listener != null) {
                    listener.onCheckFinished(success, atLaunch, foundNewVersion);
                }

                // Notify observers that the version check was done
                Intent intent = new Intent("kMP_VersionCheckManagerDidCheckVersion");
                // The extras mirror the listener arguments, so broadcast receivers get the same
                // three flags under fixed keys.
                intent.putExtra("kMP_VersionCheckManagerCheckVersionResultKey", success);
                intent.putExtra("kMP_VersionCheckManagerCheckVersionAtLaunchKey", atLaunch);
                intent.putExtra("kMP_VersionCheckManagerCheckVersionFoundNewVersionKey", foundNewVersion);
                LocalBroadcastManager.getInstance(VersionChecker.this.context).sendBroadcast(intent);
            }

        }.execute("http://www.support.vendor.example/dl_service/data/multipresenter/multipresenter_version_android.xml");
    }

    /**
     * Get the checking state
     * @return True if a check is in progress
     */
    public boolean isChecking() {
        return checking;
    }

    /**
     * Is it time to check the application version ?
     * True if check is due
     */
    public boolean isCheckDue() {
        // A missing last-check date makes a check due even when checking is disabled in
        // preferences; otherwise a disabled check is never due.
        boolean versionCheckEnabled = AppPreferences.getInstance().isVersionCheck(context);
        Date lastCheckDate = AppPreferences.getInstance().getVersionCheckDate(context);
        if(lastCheckDate == null) {
            return true;
        }
        else if(versionCheckEnabled) {
            Calendar current = Calendar.getInstance();
            current.setTime(new Date());
            int currentYear = current.get(Calendar.YEAR);
            int currentMonth = current.get(Calendar.MONTH);

            Calendar last = Calendar.getInstance();
            last.setTime(lastCheckDate);
            int lastYear = last.get(Calendar.YEAR);
            int lastMonth = last.get(Calendar.MONTH);

            // Only year and month are compared, so a check on 31 January makes one due on 1
            // February, while a check on 1 January is not due again until February.
            if(currentYear > lastYear) {
                return true;
            }
            else if(currentYear == lastYear) {
                if(currentMonth > lastMonth) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Must be called before checkVersion or isCheckDue, since both pass this context to
     * preferences, and checkVersion also passes it to the version comparison and the broadcast
     * manager.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Callback interface for events that happen during a version check
     */
    public interface VersionCheckListener {
        /**
         * Called on the main thread once for each check that starts; success false means the
         * download, parsing or version comparison failed.
         */
        void onCheckFinished(boolean success, boolean atLaunch, boolean foundNewVersion);
    }
}
