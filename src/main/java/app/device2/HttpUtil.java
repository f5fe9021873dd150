/*
 * Sends HTTP GET and POST requests and returns each response body as one string, or null on
 * failure; it also builds and posts device alert reports. Each request method opens its own
 * connection and wraps HTTPS sockets in a PinnedSslSocketFactory built on a fresh SSL context. It
 * adds sent and received sizes to a per-URL TransferStats in the shared statsByUrl map, then reads
 * the body through readResponse. postAsync and sendAlert do their work on new threads, and
 * sendAlert's thread posts a JSON report through post, retrying on any failure. Shared state is
 * statsByUrl, the lazily built dateFormat guarded by the class lock, and the process-wide
 * keep-alive property that each request sets.
 */
package app.device2;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.device.DeviceSettings;
import app.device.PinnedSslSocketFactory;
import app.logging.PrefsManager;
import app.log.AppLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import net.pelrevex.display4.core.TheApp;

import org.json.JSONObject;

public class HttpUtil {

    /**
     * Formats the UTC timestamp for alert reports and is created on the first alert.
     * SimpleDateFormat is not thread-safe, so both its creation and every format call happen
     * inside synchronized (HttpUtil.class).
     */
    private static SimpleDateFormat dateFormat;

    /**
     * Running counters for one URL. Every accessor is synchronized, so request threads that share
     * a URL can add to one instance at the same time without losing updates.
     */
    public static class TransferStats {
        private long sentBytes = 0;
        private long receivedBytes = 0;

        public synchronized void addReceived(long nbBytes) {
            receivedBytes+= nbBytes;
        }

        public synchronized void addSent(long nbBytes) {
            sentBytes+= nbBytes;
        }

        public synchronized long getReceived() {
            return receivedBytes;
        }

        public synchronized long getSent() {
            return sentBytes;
        }
    }

    /**
     * Traffic totals keyed by the exact URL string passed to a request method. Entries are added
     * on first use and are not removed anywhere in this class, so each distinct URL, query string
     * included, keeps its own counter.
     */
    public static ConcurrentHashMap<String, TransferStats> statsByUrl =  new ConcurrentHashMap<>();

    /**
     * Joins the five configured addresses, skipping empty ones, and puts one space after each.
     * With only addresses 1 and 3 set to A and C the result is "A C ", and with none set it is the
     * empty string.
     */
    private static String joinEmails() {
        StringBuilder emails = new StringBuilder();
        if(!DeviceSettings.getEmailAddress1().isEmpty()) {
            emails.append(DeviceSettings.getEmailAddress1()).append(" ");
        }
        if(!DeviceSettings.getEmailAddress2().isEmpty()) {
            emails.append(DeviceSettings.getEmailAddress2()).append(" ");
        }
        if(!DeviceSettings.getEmailAddress3().isEmpty()) {
            emails.append(DeviceSettings.getEmailAddress3()).append(" ");
        }
        if(!DeviceSettings.getEmailAddress4().isEmpty()) {
            emails.append(DeviceSettings.getEmailAddress4()).append(" ");
        }
        if(!DeviceSettings.getEmailAddress5().isEmpty()) {
            emails.append(DeviceSettings.getEmailAddress5()).append(" ");
        }
        return emails.toString();
    }

    /**
     * Returns the whole body of a GET response, or null on any exception: a malformed URL, a
     * timeout, or a status of 400 or above, for which HttpURLConnection.getInputStream throws.
     * Failures are only printed as a stack trace, not sent to AppLog.
     */
    public static String get(String url) {
        String ret = null;

        HttpURLConnection conn = null;
        URL url2 = null;

        try {

            // This is a process-wide system property, so setting it turns off persistent
            // connections for every HttpURLConnection opened afterwards, not only this one.
            System.setProperty("http.keepAlive", "false");

            url2 = new URL(url);

            conn = (HttpURLConnection) url2.openConnection();

            if (url2.getProtocol().equals("https")) {
                SSLContext sc = SSLContext.getInstance("SSL");

                // default trust managers: server certificates are validated by the system
                sc.init(null, null, new java.security.SecureRandom());

                SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

                ((HttpsURLConnection) conn).setSSLSocketFactory(new PinnedSslSocketFactory(sslSocketFactory));
            }

            // Both limits are 30 seconds, given in milliseconds. A connect or read that takes
            // longer throws, and the method returns null.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            AppLog.debug("Connect to -> %s", url);

            // Two first requests to the same URL both end up with the one stats object that
            // putIfAbsent kept. Counts are keyed by the full URL string, query included.
            TransferStats transferStats = statsByUrl.get(url);

            if(transferStats==null) {
                statsByUrl.putIfAbsent(url, new TransferStats());
                transferStats = statsByUrl.get(url);
            }

            // A GET has no body, so the URL's character count is the only amount added to the sent
            // total; a 40-character URL adds 40.
            transferStats.addSent(url.length());

            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

            conn.getContentType();

            // Received amounts are added inside readResponse, line by line, to the same stats
            // object.
            String response = readResponse(bis, transferStats);

            ret = response;

            AppLog.debug("Connect to <- %s", response);

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                // If the URL was malformed, conn is still null here and this call throws; the
                // empty catch absorbs that, so the method still returns null.
                conn.disconnect();
            } catch (Exception ex) {

            }
        }

        return ret;
    }

    /**
     * Reads the stream to its end with the platform default charset and joins the lines with their
     * terminators removed. A body of "ab\ncd" returns "abcd" and adds 2 then 2, so 4 in all, to
     * the received count. The count is of characters, not bytes. transferStats must not be null,
     * and the stream is not closed here.
     */
    public static String readResponse(InputStream is, TransferStats transferStats) throws IOException {

        StringBuffer response = new StringBuffer(256);

        BufferedReader in = new BufferedReader(new InputStreamReader(is));

        String inputLine;

        while ((inputLine = in.readLine()) != null) {

            response.append(inputLine);

            transferStats.addReceived(inputLine.length());

        }

        return response.toString();
    }

    /**
     * Posts a byte array body and returns the response text, or null on any failure, which is
     * logged through AppLog. A null content throws at content.length before any data is sent, and
     * an empty array posts zero bytes.
     */
    public static String post(String url, byte[] content) {
        String ret = null;

        HttpURLConnection conn = null;
        URL url2 = null;

        try {

            System.setProperty("http.keepAlive", "false");

            url2 = new URL(url);

            AppLog.debug("Connect to -> %s", url);

            conn = (HttpURLConnection) url2.openConnection();



            if(url2.getProtocol().equals("https")) {
                SSLContext sc = SSLContext.getInstance("SSL");

                // default trust managers: server certificates are validated by the system
                sc.init(null, null, new java.security.SecureRandom());

                SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

                ((HttpsURLConnection) conn).setSSLSocketFactory(new PinnedSslSocketFactory(sslSocketFactory));
            }

            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            // The explicit header and fixed-length mode both use content.length. Fixed-length mode
            // streams the body instead of buffering it all, and makes the stream reject more or
            // fewer bytes than declared.
            conn.setRequestProperty( "Content-length", content.length + "");
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(content.length);



            // The body is written before the stats lookup, so a failed write leaves this URL's
            // counters unchanged.
            BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());

            bos.write(content);

            bos.flush();

            // the body may carry credentials, so only its size is logged
            AppLog.debug("Connect to POST -> %d bytes", content.length);

            TransferStats transferStats = statsByUrl.get(url);

            if(transferStats==null) {
                statsByUrl.putIfAbsent(url, new TransferStats());
                transferStats = statsByUrl.get(url);
            }

            // The sent total grows by the URL length plus the body length: a 50-character URL with
            // a 200-byte body adds 250.
            transferStats.addSent(url.length());
            transferStats.addSent(content.length);

            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

            conn.getContentType();

            String response = readResponse(bis, transferStats);

            ret = response;

            AppLog.debug("Connect to return <- %s", response);

        } catch (Exception e) {

            AppLog.logException(e);
            AppLog.error("Error connect <- %s", e.getLocalizedMessage());

        } finally {

            try {
                conn.disconnect();
            } catch (Exception ex) {

            }
        }




        return ret;
    }

    /**
     * Streams a body of exactly length bytes from content, with optional raw header lines, and
     * returns the response text or null. Both timeouts are five minutes (300000 ms) rather than 30
     * seconds. The caller keeps ownership of content: it is read to its end but not closed here.
     */
    public static String postStream(String url, String[] headers, InputStream content, long length) {
        String ret = null;

        HttpURLConnection conn = null;
        URL url2 = null;

        try {

            System.setProperty("http.keepAlive", "false");

            url2 = new URL(url);

            AppLog.debug("Connect to -> %s", url);

            conn = (HttpURLConnection) url2.openConnection();



            if(url2.getProtocol().equals("https")) {
                SSLContext sc = SSLContext.getInstance("SSL");

                // default trust managers: server certificates are validated by the system
                sc.init(null, null, new java.security.SecureRandom());

                SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

                ((HttpsURLConnection) conn).setSSLSocketFactory(new PinnedSslSocketFactory(sslSocketFactory));
            }

            conn.setConnectTimeout(300000);
            conn.setReadTimeout(300000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty( "Content-length", length + "");

            if(headers!=null) {

                // Each entry is split at its first colon only, so "Name: a:b" gives the name
                // "Name" and the value " a:b", leading space included. An entry with no colon
                // throws on splitter[1]; the outer catch logs that and null is returned.
                for(String header : headers) {
                    String [] splitter = header.split(":", 2);

                    conn.addRequestProperty(splitter[0],splitter[1]);

                    // header values may carry credentials, so only the name is logged
                    AppLog.debug("Connect to -> HEADER %s  -> %s", url, splitter[0]);
                }

            }

            conn.setUseCaches(false);
            // With fixed-length mode, if content ends before length bytes, closing the stream
            // throws. That error, like a failed write, is logged below and null is returned.
            conn.setFixedLengthStreamingMode(length);

            // Stats are looked up before the upload so each chunk can be counted as it is written.
            // Unlike post, the URL length is counted even when the upload later fails.
            TransferStats transferStats = statsByUrl.get(url);

            if(transferStats==null) {
                statsByUrl.putIfAbsent(url, new TransferStats());
                transferStats = statsByUrl.get(url);
            }

            transferStats.addSent(url.length());

            try (OutputStream bos = new BufferedOutputStream(conn.getOutputStream())) {

                // Copies in 10 KB chunks: a 25,000-byte stream is written as 10240, 10240 and 4520
                // bytes, and each chunk is added to the sent total as it goes.
                byte[] bytesPure = new byte[10*1024];

                int read;
                while((read=content.read(bytesPure))> 0) {

                    bos.write(bytesPure, 0, read);
                    transferStats.addSent(read);
                }


                bos.flush();



            } catch (IOException ex) {

                AppLog.logException(ex);

                // Returning from inside the try still runs the finally block, so the connection is
                // disconnected on this path too.
                return null;

            }

            // Reached only after try-with-resources has closed the output stream, which completes
            // the fixed-length body before the response is requested.
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

            String response = readResponse(bis, transferStats);

            ret = response;

            AppLog.debug("Connect to <- %s", response);

        } catch (Exception e) {

            AppLog.logException(e);

            e.printStackTrace();

        } finally {

            try {
                conn.disconnect();
            } catch (Exception ex) {

            }
        }

        return ret;
    }

    /**
     * Fire-and-forget form of post: it starts a new thread for each call, returns at once and
     * discards the response text. Failures are only logged on that thread, and the caller gets no
     * result or signal. The array itself is used by the thread, so its contents should not change
     * until it has been written.
     */
    public static void postAsync(String url, byte[] data) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection conn = null;
                URL url2 = null;

                try {

                    System.setProperty("http.keepAlive", "false");

                    url2 = new URL(url);

                    AppLog.debug("Connect to -> %s", url);

                    conn = (HttpURLConnection) url2.openConnection();



                    if(url2.getProtocol().equals("https")) {
                        SSLContext sc = SSLContext.getInstance("SSL");

                        // default trust managers: server certificates are validated by the system
                        sc.init(null, null, new java.security.SecureRandom());

                        SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

                        ((HttpsURLConnection) conn).setSSLSocketFactory(new PinnedSslSocketFactory(sslSocketFactory));
                    }

                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty( "Content-length", data.length + "");
                    conn.setUseCaches(false);
                    conn.setFixedLengthStreamingMode(data.length);



                    BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());

                    bos.write(data);

                    bos.flush();

                    // the body may carry credentials, so only its size is logged
                    AppLog.debug("Connect to POST -> %d bytes", data.length);

                    TransferStats transferStats = statsByUrl.get(url);

                    if(transferStats==null) {
                        statsByUrl.putIfAbsent(url, new TransferStats());
                        transferStats = statsByUrl.get(url);
                    }

                    transferStats.addSent(url.length());
                    transferStats.addSent(data.length);

                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                    // The response is still read: this consumes the reply and adds its size to the
                    // received total, even though the text is dropped.
                    readResponse(bis, transferStats);

                } catch (Exception e) {

                    AppLog.logException(e);

                    e.printStackTrace();

                } finally {

                    try {
                        conn.disconnect();
                    } catch (Exception ex) {

                    }
                }



            }
        });

        t.start();

    }

    /**
     * Starts the first of up to six attempts, numbered 0 to 5, to report an event. Each attempt
     * runs on its own thread, so this returns at once.
     */
    public static void sendAlert(long dateTimeEvent, String eventType) {
        sendAlertAttempt(dateTimeEvent, eventType,0);
    }

    /**
     * Sends nothing when scheduled enrolment is on or when nbAttempt is above 5. On any exception
     * inside the thread, including a reply that is not a JSON object with a string status, it
     * calls itself with nbAttempt + 1. That starts a new thread at once, with no delay between
     * attempts.
     */
    private static void sendAlertAttempt(long dateTimeEvent, String eventType, int nbAttempt) {

        if(!DeviceSettings.isScheduledEnroll() && nbAttempt <=5){

            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    String wifi = DeviceSettings.getScid();
                    String imei = null;

                    // The device identifier is only requested on Android 9 (API 28) and below. On
                    // later versions, or when the call throws, for example without the phone-state
                    // permission, the report carries "n/a".
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

                        try {
                            TelephonyManager mTelephonyManager = (TelephonyManager) TheApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                            imei = mTelephonyManager.getDeviceId();
                        } catch (Exception e) {
                            imei = null;
                        }

                    }

                    if (imei == null) {
                        imei = "n/a";
                    }

                    try {

                        // Alert threads can run at the same time, so they create and use this
                        // lazily created formatter under the class lock.
                        synchronized (HttpUtil.class) {
                            if(dateFormat==null) {

                                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CANADA);

                                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                            }
                        }

                        // DateTimeNow and DateTimeEvent are epoch milliseconds. DateTimeNowGMT is
                        // the current time as UTC text in the yyyy-MM-dd HH:mm:ss.SSS pattern.
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("KEY", DeviceSettings.getLocationKey());
                        jsonObject.put("IMEI", imei);
                        jsonObject.put("WIFI", wifi);
                        jsonObject.put("BT", "n/a");
                        jsonObject.put("BRAND",Build.BRAND);
                        jsonObject.put("MODEL",Build.MODEL);
                        jsonObject.put("DateTimeNow",System.currentTimeMillis());
                        jsonObject.put("DateTimeEvent", dateTimeEvent);
                        jsonObject.put("EventType", eventType);
                        jsonObject.put("EmailFrequency",DeviceSettings.getEmailFreq());
                        jsonObject.put("Emails",joinEmails());
                        jsonObject.put("PIN",DeviceSettings.getPin());
                        jsonObject.put("LAT", "n/a");
                        jsonObject.put("LON", "n/a");
                        jsonObject.put("PicturesYN", false);

                        TimeZone tz = TheApp.getTimeZone();

                        jsonObject.put("TimeZone", tz != null?tz.getID():"n/a");
                        // format runs under the same lock as the creation above, since all alert
                        // threads share one SimpleDateFormat instance.
                        synchronized (HttpUtil.class) {
                            jsonObject.put("DateTimeNowGMT", dateFormat.format(new Date()));
                        }
                        jsonObject.put("EmailsYN", DeviceSettings.isEmailSend());

                        String url = PrefsManager.getInstance().buildRandomUrl("pelrevex/api/?_op=clientalert");

                        // The JSON text is encoded as UTF-8. post returns null on a network or
                        // HTTP error.
                        String result = HttpUtil.post(url, jsonObject.toString().getBytes("UTF-8"));

                        // Parsing the reply and reading status act as the success check: if either
                        // throws, the catch below starts the next attempt.
                        JSONObject jsonObjReturn = new JSONObject(result);

                        String data = (String) jsonObjReturn.get("status");

                    } catch (Exception e) {

                        e.printStackTrace();

                        sendAlertAttempt( dateTimeEvent,  eventType, nbAttempt+1);

                    }

                }
            });

            t.start();
        }

    }
}
