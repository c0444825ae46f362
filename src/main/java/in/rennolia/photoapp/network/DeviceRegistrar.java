/*
 * Sends one registration request. It reads the server URL, server key and user name from the
 * static settings store, posts them as a UTF-8 form to the RegisterDevice path under that URL and
 * reduces the reply to a string the caller can test. SettingsHelper.init must have run first.
 * Before that, values read as empty, and an empty URL has no protocol, so building the URL throws
 * and the method returns an empty string.
 */
package in.rennolia.photoapp.network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import in.rennolia.photoapp.logging.Logger;
import in.rennolia.photoapp.security.SecurityHelper;
import settings.SettingKey;
import settings.SettingsHelper;

/**
 * Registers this device with the showroom server named in the settings.
 */
public class DeviceRegistrar {

    /**
     * Posts the server key and user name as a form, the way UploadPhotoTask posts a photo. Returns
     * the reply's body on HTTP 200, "404" when the server has no such page, and "" otherwise.
     */
    public String register() {
        String response = "";
        HttpURLConnection connection = null;
        try {
            String serverUrl = SettingsHelper.settings.get(SettingKey.ServerUrl) + "/api/V1_1/RegisterDevice";
            // Any URL containing "https", even only in its path, runs the TLS setup, which changes
            // the default factory for every later HTTPS connection.
            if (serverUrl.contains("https")) {
                SecurityHelper.initSsl();
            }
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            // Both timeouts are in milliseconds. A timeout raises an IOException, which is caught
            // below and leaves the response empty.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("serverkey", SettingsHelper.settings.get(SettingKey.ServerKey)));
            nameValuePairs.add(new BasicNameValuePair("username", SettingsHelper.settings.get(SettingKey.UserName)));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            // The form body is encoded with the same helper that uploads use.
            writer.write(UploadPhotoTask.buildQuery(nameValuePairs));
            writer.close();

            // Reading the response code is what completes the request and waits for the server's
            // answer.
            int responseCode = connection.getResponseCode();
            Logger.AppLogger.info("responseCode : " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without their line breaks, so a multi-line reply arrives as
                    // one string.
                    response += line;
                }
                reader.close();
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // Only 404 gets its own value. Any other status, such as 500, leaves the response
                // empty, as RulesTest checks.
                response = "404";
            }
        } catch (IOException ex) {
            // Only IOExceptions are caught. If reading fails partway, the lines read so far are
            // still returned.
            Logger.AppLogger.error("Error while registering device ", ex);
        } finally {
            if (connection != null) {
                // Runs on every path, including failures, so the connection is not left open.
                connection.disconnect();
            }
        }
        return response;
    }
}
