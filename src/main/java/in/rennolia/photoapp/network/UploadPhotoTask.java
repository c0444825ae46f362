/*
 * Uploads a batch of image files to the configured server one at a time on a background thread
 * while a horizontal progress dialog counts them. Each file is decoded and re-encoded as a
 * full-quality JPEG. The bytes are then Base64-encoded and posted as a URL-encoded form with the
 * server key and showroom id. A file is deleted from disk only when the server answers with result
 * "1". The loop publishes a count after each attempt, and that count moves the dialog on the main
 * thread. The result is true when at least one file was accepted and no I/O error ended the batch.
 */
package in.rennolia.photoapp.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import in.rennolia.photoapp.logging.Logger;
import in.rennolia.photoapp.security.SecurityHelper;
import in.rennolia.photoapp.utils.FileUtils;
import settings.SettingKey;
import settings.SettingsHelper;

public class UploadPhotoTask extends AsyncTask {

    private Context context;
    private ProgressDialog progressDialog;
    private int total;
    /**
     * Starts at 1 because it labels the photo being uploaded, not the number already finished.
     */
    private int uploadedCount = 1;

    public UploadPhotoTask(Context context, int total) {
        this.context = context;
        this.total = total;
    }

    /**
     * Joins the pairs as name=value with & between them, URL-encoding both sides as UTF-8; for
     * example (a, "x y") and (b, "1") become a=x+y&b=1, and an empty list gives an empty string.
     */
    static String buildQuery(List<NameValuePair> params) {
        StringBuilder result = null;
        try {
            result = new StringBuilder();
            boolean isFirst = true;
            for (NameValuePair pair : params) {
                if(isFirst) {
                    isFirst = false;
                } else {
                    result.append("&");
                }

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }catch (UnsupportedEncodingException ex) {
            Logger.AppLogger.error("Error in getQuery : ", ex);
        }

        return result.toString();
    }

    public Boolean uploadFiles(File[] photosQueue) {
        URL url = null;
        HttpURLConnection connection = null;
        boolean isSuccess = false;

        try {
            String serverUrl = SettingsHelper.settings.get(SettingKey.ServerUrl) + "/api/V1_1/UploadPhoto";
            String serverKey = SettingsHelper.settings.get(SettingKey.ServerKey);
            String showRoomId = SettingsHelper.settings.get(SettingKey.ShowRoomId);

            // An empty server key or showroom id returns false before any file is read; the
            // finally below still runs.
            if(serverUrl.equals("") || serverKey.equals("")) {
                return false;
            }

            if(showRoomId.equals("")) {
                return false;
            }

            // Each file gets its own connection, because an HttpURLConnection carries a single
            // request.
            for(int i=0; i<photosQueue.length; i++) {
                String response = "";
                connection = null;
                try {
                    if(serverUrl.contains("https")) {
                        Logger.AppLogger.info("Url contains https");
                        SecurityHelper.initSsl();
                    }
                    url = new URL(serverUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    // Timeouts are in milliseconds: 15 seconds to connect and 10 seconds of
                    // silence while reading the reply.
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                } catch (IOException ex) {
                    Logger.AppLogger.error("Error while opening connection ", ex);
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("serverkey", serverKey));
                nameValuePairs.add(new BasicNameValuePair("showroomid", showRoomId));
                nameValuePairs.add(new BasicNameValuePair("imagename", photosQueue[i].getName()));

                Bitmap myBitmap = BitmapFactory.decodeFile(photosQueue[i].getAbsolutePath());
                // A file that is no image is left in the queue, and the rest are still sent.
                if (myBitmap == null)
                    continue;
                // Quality 100 re-encodes the decoded bitmap, so the server receives fresh JPEG
                // bytes rather than the file's own bytes.
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                String imageBase64 = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                nameValuePairs.add(new BasicNameValuePair("imagedata", imageBase64));

                try {
                    // Writing and closing the body sends the request; getResponseCode then waits
                    // for the server's reply.
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(buildQuery(nameValuePairs));
                    writer.flush();
                    writer.close();
                    os.close();

                    int responseCode = connection.getResponseCode();
                    Logger.AppLogger.info("responseCode : " + responseCode);
                    // Only a 200 reply body is read; any other code leaves response empty, so the
                    // file is kept and no JSON is parsed.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while ((line = br.readLine()) !=null) {
                            response += line;
                        }
                    }

                    if (!response.equalsIgnoreCase("")) {
                        Logger.AppLogger.info("Response is : " + response);
                        JSONObject jsonObject = new JSONObject(response);
                        // The file is deleted only on result "1"; a reply without a result or
                        // message key throws JSONException and leaves the file in place.
                        if(jsonObject.getString("result").equalsIgnoreCase("1")) {
                            FileUtils.delete(photosQueue[i].getAbsolutePath());
                            Logger.AppLogger.info("File uploaded successfully and deleted " + photosQueue[i].getAbsolutePath());
                            isSuccess = true;
                        }
                        else
                        {
                            Logger.AppLogger.error(jsonObject.getString("message"));
                            Logger.AppLogger.info("File is not uploaded : " + photosQueue[i].getName());
                        }
                    }

                } catch (JSONException ex) {
                    // A malformed reply affects only this file; the loop moves on to the next one.
                    Logger.AppLogger.error("Error in parsing json response", ex);
                } catch (IOException ex) {
                    Logger.AppLogger.error("Error while uploading image on server ", ex);
                    // An I/O failure ends the whole batch with false, even when earlier files were
                    // already accepted and deleted; the finally still publishes progress first.
                    return false;
                } finally {
                    try {
                        // Runs after every attempt that reaches the upload, whether or not it
                        // succeeds. The count stops growing at total, so with total 3 the
                        // published values are 1, 2 and 3, and any further attempts repeat 3.
                        // Files skipped by the decode check publish nothing.
                        publishProgress(new Integer[]{uploadedCount});
                        if(total != 1 && uploadedCount != total){
                            uploadedCount++;
                        }
                        if(connection != null)
                            connection.disconnect();
                    } catch (Exception e) {
                        Logger.AppLogger.error("Error while releasing resources ", e);
                    }
                }
            }

        } catch (Exception ex) {
            Logger.AppLogger.error("Erorr in doInBackground UploadAsynkTask : ", ex);
        }
        finally {
            // Runs when uploadFiles ends by any path, including the early returns for missing
            // settings.
            if(progressDialog!=null)
                progressDialog.dismiss();
        }

        return isSuccess;
    }

    /**
     * Reached on the main thread through onProgressUpdate; it sets both the bar position and the
     * title from the published count.
     */
    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        try
        {
            progressDialog.setProgress(progress[0]);
            progressDialog.setTitle("Uploading "+progress[0]+" of "+total);
        }
        catch(Exception ex)
        {
            Logger.AppLogger.error("Error in onProgressUpdate ",ex);
        }

    }

    @Override
    public Object doInBackground(Object[] files) {
        return uploadFiles((File[]) files);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            // The bar's maximum equals total, so published values 1 through total fill it.
            progressDialog.setMax(total);
            progressDialog.setTitle("Uploading "+uploadedCount+ " of "+ total);
            progressDialog.show();
        }
        catch(Exception ex)
        {
            Logger.AppLogger.error("Error in starting progress dialog ",ex);
        }
    }

    @Override
    protected void onProgressUpdate (Object[] progress) {
        // Published values arrive as Object[] and are cast back to the Integer[] built in
        // uploadFiles.
        updateProgress((Integer[])progress);
    }
}
