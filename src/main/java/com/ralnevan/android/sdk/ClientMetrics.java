/*
 * Reports an "app open" event to a metrics endpoint as an HTTP POST, with all of its parameters
 * carried in the URL query string. reportAppOpen calls sendMetricsEvent, which gathers the inputs
 * and hands them to buildMetricsUrl and then postRequest. The device id comes from a stored
 * emulator id if one exists, otherwise from the telephony service. The CP id and user key are read
 * from the app's shared preferences. The endpoint lives in an instance field that is read on every
 * send, so a value given to setClientMetricsUrl applies to the next report.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Posting the user's actions to the server.
 */
public class ClientMetrics 
{
    /**
     * Base endpoint with no query part; buildMetricsUrl appends "?" straight after it, so any
     * replacement value must not already carry a query string.
     */
    private String clientMetricsUrl = "https://api.metrics.example/1.2/client/metrics";

    /**
     * Supplies both preference files and the telephony system service used on every send.
     */
    private Context context;

    public ClientMetrics(Context context) 
    {
        this.context = context;
    }

    /**
     * Report app open event.
     * 
     * @return true on success, false on failure.
     */
    public boolean reportAppOpen() 
    {
        try {
            // Passes no details, so buildMetricsUrl adds no value parameter and the query starts
            // with action=AO.
            return sendMetricsEvent("AO", null);
        } 
        catch (Exception ex) {
        }
        // Reached only when sendMetricsEvent threw, for example on a malformed endpoint or a
        // network failure; a non-204 reply returns false from inside the try instead.
        return false;
    }

    /**
     * Send a metrics event to the server.
     * 
     * @param action action code
     * @param details optional value of the action
     * @return true on success, false on failure.
     * @throws MalformedURLException
     * @throws IOException
     */
    private boolean sendMetricsEvent(String action, String details)
            throws MalformedURLException, IOException 
    {
        SharedPreferences settings = context.getSharedPreferences(
                "SdkPreferences", Context.MODE_PRIVATE);
        
        String deviceId = null;
        // A stored emulator id wins whenever the key exists, even with an empty value, and then
        // the telephony service is never queried.
        if (settings.contains("EMULATOR_DEVICE_ID")) {
            deviceId = settings.getString("EMULATOR_DEVICE_ID", "");
        }
        else {
            // getDeviceId can return null, for example on a device without telephony; that makes
            // the check below end the send without a request.
            deviceId = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        
        SharedPreferences appSettings = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE);
        
        // Both reads default to the empty string, so a missing CP id or user key still goes out as
        // an empty parameter value rather than stopping the send.
        String registeredCpId = appSettings.getString("REGISTERED_CP_ID", "");
        String userKey = appSettings.getString("USER_KEY", "");
        
        // Returning false here means no HTTP request is made; reportAppOpen passes this value
        // through.
        if (action == null || context == null || deviceId == null || userKey == null || registeredCpId == null) {
            return false;
        }
        
        // Reads the endpoint through the getter, so a URL set by setClientMetricsUrl is used.
        String urlQuery = buildMetricsUrl(getClientMetricsUrl(), details, action, registeredCpId, userKey, deviceId);
        return postRequest(urlQuery);
    }

    /**
     * Post an HTTP request
     * 
     * @param urlQuery
     * @return true if the server answered with HTTP 204, false otherwise.
     * @throws MalformedURLException
     * @throws IOException
     */
    private boolean postRequest(String urlQuery) 
    		throws MalformedURLException, IOException 
    {
        // Builds the URL before opening anything, so a malformed endpoint throws
        // MalformedURLException while conn is still null.
        URL url = new URL(urlQuery);
        HttpURLConnection conn = null;
        try 
        {
            conn = (HttpURLConnection) url.openConnection();
            // With both limits at 10,000 ms, a server that stalls surfaces as an IOException
            // thrown to the caller.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(10000 /* milliseconds */);
            // The body stays empty; every value travels in the query built by buildMetricsUrl.
            conn.setRequestMethod("POST");
            // not sending any data in the body now
            conn.connect();
            // getResponseCode sends the request and blocks until the status line arrives or the
            // read timeout expires.
            int code = conn.getResponseCode();

            // Only 204 counts as success; a 200 reply, for example, falls through and returns
            // false.
            if (code == 204) {
                return true;
            }
        } 
        catch (IOException e) {
            // Rethrows unchanged so the caller sees the failure; the finally block still
            // disconnects first.
            throw e;
        } 
        finally {
            // conn is still null if openConnection threw, so the guard avoids a second exception
            // inside finally.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    /**
     * Build URL query for metrics post request
     * 
     * @param clientMetricsUrl base url of the metrics service
     * @param details optional value of the action
     * @param action action code
     * @param registeredCpId registered CP ID
     * @param userKey user key assigned by CP
     * @param deviceId device id
     * @return the full query url
     */
    private String buildMetricsUrl(String clientMetricsUrl, String details,
            String action, String registeredCpId, String userKey, 
            String deviceId) 
    {
        StringBuilder urlQuery = new StringBuilder();
        urlQuery.append(clientMetricsUrl).append("?")
                .append("action")
                .append("=").append(action);

        // Adds the value parameter only for non-empty details; reportAppOpen passes null, so it
        // never appears for that event.
        if (details != null && details.length() != 0) {
            urlQuery.append("value")
            .append("=").append(details);
        }

        // The CP id is sent as appKey and the user key as deviceToken. timeStamp is the wall-clock
        // time in milliseconds when the URL is built, not when the event happened.
        urlQuery.append("&")
        .append("appKey")
        .append("=").append(registeredCpId)
        .append("&")
        .append("deviceToken")
        .append("=").append(userKey)
        .append("&")
        .append("deviceId").append("=")
        .append(deviceId)
        .append("&")
        .append(
                "timeStamp")
        .append("=")
        .append(System.currentTimeMillis());

        return urlQuery.toString();
    }


	/**
     * Update metrics posting url.
     * 
     * @param clientMetricsUrl 
     */
    public void setClientMetricsUrl(String clientMetricsUrl) 
    {
        // The value is not validated and takes effect on the next send.
        this.clientMetricsUrl = clientMetricsUrl;
    }

    /**
     * @return metrics posting url.
     */
    public String getClientMetricsUrl() 
    {
        return clientMetricsUrl;
    }
}
