/*
 * Runs a one-screen device registration form: the user enters a server URL, a user name and a
 * server key, which are pre-filled from SettingsHelper.settings and checked field by field when
 * the register button is pressed. Each valid value is stored. Then saveRegisterSettings and
 * commitSettings set the shared settingsChanged and settingsUnchanged flags, and those flags
 * decide whether registerDevice is reached from commitSettings or from the click handler.
 * registerDevice reloads settings, checks connectivity and runs a RegisterDeviceTask whose
 * onRegistered callback parses the server's JSON reply; on result "1" it stores the showroom id,
 * marks the first run as done and switches to MainActivity. Separately, onCreate puts the window
 * in sticky immersive mode, and a handler hides the system bars again a few seconds after they
 * reappear.
 */
package in.rennolia.photoapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import in.rennolia.photoapp.logging.Logger;
import settings.SettingKey;
import settings.SettingsHelper;

/**
 * Implements OnSystemUiVisibilityChangeListener so the activity itself receives the decor view
 * visibility changes registered in setupImmersiveMode.
 */
public class InstallationActivity extends Activity implements View.OnSystemUiVisibilityChangeListener {
    private Button registerButton = null;
    private EditText serverUrlInput = null;
    private EditText serverKeyInput = null;
    private EditText userNameInput = null;
    private TextView urlErrorView = null;
    private TextView serverKeyErrorView = null;
    private TextView userNameErrorView = null;
    private TextView errorMessageView = null;

    private ImageView serverUrlLogo = null;
    private ImageView userNameLogo = null;
    private ImageView serverKeyLogo = null;

    /**
     * Trimmed input text captured by the latest validateServerUrl, validateServerKey and
     * validateUserName calls. The save methods and saveRegisterSettings read these rather than the
     * inputs, so the matching validate call must run first or they may still be null.
     */
    private String serverUrl = null;
    private String serverKey = null;
    private String userName = null;

    /**
     * saveRegisterSettings sets settingsChanged when at least one stored value differs from its
     * field, and settingsUnchanged when at least one matches, so both can be true together. This
     * class only ever sets them to true, so a flag set on one click stays set for later clicks.
     */
    private boolean settingsChanged = false;
    private boolean settingsUnchanged = false;

    private HashMap<String, List<String>> pendingValues = new HashMap<>();

    /**
     * Created in onCreate; onSystemUiVisibilityChange posts hideUiRunnable to it.
     */
    private Handler uiHandler;

    /**
     * Drops focus from whichever input holds it after a successful submit. The focus listener
     * reacts only when focus is gained, so the logo pressed states are left as they were.
     */
    private void clearEditFocus(){
        try {
            if (serverUrlInput.hasFocus()) {
                serverUrlInput.clearFocus();
            }
            if (serverKeyInput.hasFocus()) {
                serverKeyInput.clearFocus();
            }
            if (userNameInput.hasFocus()) {
                userNameInput.clearFocus();
            }
        }catch (Exception e){
            Logger.AppLogger.error("Unable to clear focus ", e);
        }
    }
    /**
     * Marks the logo beside the newly focused input as pressed and releases the other two, so one
     * logo at a time looks pressed. Losing focus changes nothing, and ids other than the three
     * inputs fall through the switch.
     */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                try {
                    switch (view.getId()) {
                        case R.id.editServerURL:
                            serverUrlLogo.setPressed(true);
                            userNameLogo.setPressed(false);
                            serverKeyLogo.setPressed(false);
                            break;
                        case R.id.editUserName:
                            serverUrlLogo.setPressed(false);
                            userNameLogo.setPressed(true);
                            serverKeyLogo.setPressed(false);
                            break;
                        case R.id.editServerKey:
                            serverUrlLogo.setPressed(false);
                            userNameLogo.setPressed(false);
                            serverKeyLogo.setPressed(true);
                            break;
                    }
                }catch (Exception e){
                    Logger.AppLogger.error("Exception in on focus change ", e);
                }
            }
        }
    } ;

    /**
     * Binds the views, pre-fills each input from its saved setting when that setting is non-empty,
     * attaches the focus listener and wires the register button. It must run after setContentView,
     * since every lookup goes through findViewById.
     */
    private void initialiseView(){
        try {
            registerButton = findViewById(R.id.registerButton);
            serverUrlInput = findViewById(R.id.editServerURL);
            userNameInput = findViewById(R.id.editUserName);
            serverKeyInput = findViewById(R.id.editServerKey);

            urlErrorView = findViewById(R.id.urlError);
            serverKeyErrorView = findViewById(R.id.serverKeyError);
            userNameErrorView = findViewById(R.id.userNameError);
            errorMessageView = findViewById(R.id.errorMessage);

            // A failure while reading saved values is logged here, so the rest of the view setup
            // still runs.
            try{
                if (!SettingsHelper.settings.get(SettingKey.ServerUrl).isEmpty()) {
                    serverUrlInput.setText(SettingsHelper.settings.get(SettingKey.ServerUrl));
                }
                if (!SettingsHelper.settings.get(SettingKey.UserName).isEmpty()) {
                    userNameInput.setText(SettingsHelper.settings.get(SettingKey.UserName));
                }
                if (!SettingsHelper.settings.get(SettingKey.ServerKey).isEmpty()) {
                    serverKeyInput.setText(SettingsHelper.settings.get(SettingKey.ServerKey));
                }
            }
            catch (Exception e){
                Logger.AppLogger.error("Error while getting previous values from settings ", e);
            }

            serverUrlLogo = findViewById(R.id.serverUrlLogo);
            userNameLogo = findViewById(R.id.userNameLogo);
            serverKeyLogo = findViewById(R.id.serverKeyLogo);

            serverUrlInput.setOnFocusChangeListener(focusListener);
            userNameInput.setOnFocusChangeListener(focusListener);
            serverKeyInput.setOnFocusChangeListener(focusListener);

            // Each field is validated and saved on its own first, so every error view is refreshed
            // even when an earlier field fails. The combined check afterwards validates all three
            // again, and its && stops at the first failure.
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        if (validateServerUrl()) {
                            saveServerUrl();
                        }
                        if (validateServerKey()) {
                            saveServerKey();
                        }
                        if (validateUserName()) {
                            saveUserName();
                        }
                        // Only reached when all three fields are valid. If saveRegisterSettings
                        // found every stored value unchanged, commitSettings has already called
                        // registerDevice and this check skips it. If it found every value changed,
                        // registerDevice runs here. When some values match and some differ,
                        // settingsUnchanged blocks this call and settingsChanged keeps
                        // commitSettings from making it.
                        if (validateServerUrl() && validateUserName() && validateServerKey()) {
                            if (!errorMessageView.getText().toString().isEmpty()) {
                                errorMessageView.setText("");
                            }
                            saveRegisterSettings();
                            clearEditFocus();
                            if(!settingsUnchanged) {
                                registerDevice();
                            }
                        }
                    }catch (Exception e) {
                        Logger.AppLogger.error("Exception in register button onclick event ", e);
                    }
                }
            });
        }
        catch (Exception e){
            Logger.AppLogger.error("Error in initialiseView ", e);
        }
    }

    /**
     * Reads and trims the URL input into serverUrl. Empty text shows the required-field message,
     * and text that Patterns.WEB_URL rejects shows the invalid-URL message; both tint urlLayout
     * with the error shape. A pass hides the error and restores the normal shape, and any
     * exception returns false.
     */
    private boolean validateServerUrl(){
        try{
            serverUrl = serverUrlInput.getText().toString().trim();
            boolean matched = Patterns.WEB_URL.matcher(serverUrl).matches();
            if (serverUrl == null || serverUrl.isEmpty() || serverUrl.equalsIgnoreCase("")) {
                urlErrorView.setVisibility(View.VISIBLE);
                urlErrorView.setText("*Required Field");
                findViewById(R.id.urlLayout).setBackgroundResource(R.drawable.layout_shape_error);
                Logger.AppLogger.warn("Empty server URL");
                return false;
            }
            else if (!matched) {
                urlErrorView.setVisibility(View.VISIBLE);
                urlErrorView.setText("*Please Enter Valid URL");
                findViewById(R.id.urlLayout).setBackgroundResource(R.drawable.layout_shape_error);
                Logger.AppLogger.warn("Invalid server URL");
                return false;
            } else {
                urlErrorView.setVisibility(View.GONE);
                findViewById(R.id.urlLayout).setBackgroundResource(R.drawable.layout_shape);
                urlErrorView.setText("");
                return true;
            }
        }catch (Exception e){
            Logger.AppLogger.error("Error in validateServerUrl ", e);
        }
        return false;
    }

    /**
     * Follows the same flow as validateServerUrl, for the user name. The whole string must be 2 to
     * 40 characters drawn from letters, digits, dot, @, hyphen and underscore: "ab_1" passes, "a"
     * is too short, and "a b" fails on the space.
     */
    private  boolean validateUserName(){
        try{
            userName=userNameInput.getText().toString().trim();
            Pattern pattern = Pattern.compile("[A-Za-z0-9\\.\\@\\-\\_]{2,40}");
            boolean matched = pattern.matcher(userName).matches();
            if (userName == null || userName.isEmpty() || userName.equalsIgnoreCase("")) {
                userNameErrorView.setText("*Required Field");
                userNameErrorView.setVisibility(View.VISIBLE);
                findViewById(R.id.userLayout).setBackgroundResource(R.drawable.layout_shape_error);
                Logger.AppLogger.warn("Empty User Name");
                return false;
            } else if (!matched) {
                userNameErrorView.setText("*Invalid User Name");
                userNameErrorView.setVisibility(View.VISIBLE);
                findViewById(R.id.userLayout).setBackgroundResource(R.drawable.layout_shape_error);
                Logger.AppLogger.warn("Invalid User Name");
                return false;
            } else {
                userNameErrorView.setVisibility(View.GONE);
                findViewById(R.id.userLayout).setBackgroundResource(R.drawable.layout_shape);
                userNameErrorView.setText("");
                return true;
            }
        }catch (Exception e){
            Logger.AppLogger.error("Error in validateUserName ", e);
        }
        return false;
    }

    /**
     * Rejects only text that is empty after trimming; any non-empty key passes with no format
     * check.
     */
    private boolean validateServerKey(){
        try{
            serverKey = serverKeyInput.getText().toString().trim();
            if (serverKey == null || serverKey.isEmpty() || serverKey.equalsIgnoreCase("")) {
                serverKeyErrorView.setText("*Required Field");
                serverKeyErrorView.setVisibility(View.VISIBLE);
                findViewById(R.id.keyLayout).setBackgroundResource(R.drawable.layout_shape_error);
                Logger.AppLogger.warn("Empty Server Key");
                return false;
            }
            else{
                serverKeyErrorView.setVisibility(View.GONE);
                findViewById(R.id.keyLayout).setBackgroundResource(R.drawable.layout_shape);
                serverKeyErrorView.setText("");
                return true;
            }
        }catch (Exception e){
            Logger.AppLogger.error("Error in validateServerKey ", e);
        }
        return false;
    }

    /**
     * Writes and commits the URL only when it differs from the stored value. It relies on
     * validateServerUrl having just filled serverUrl, and the click handler calls it only after a
     * true result.
     */
    private void saveServerUrl(){
        String previous=SettingsHelper.settings.get(SettingKey.ServerUrl);
        if(!serverUrl.equals(previous)){
            SettingsHelper.settings.set(SettingKey.ServerUrl, serverUrl);
            SettingsHelper.settings.commit();
        }
    }

    /**
     * Same compare-then-commit step for the key, relying on validateServerKey having filled
     * serverKey.
     */
    private void saveServerKey(){
        String previous=SettingsHelper.settings.get(SettingKey.ServerKey);
        if(!serverKey.equals(previous)){
            SettingsHelper.settings.set(SettingKey.ServerKey, serverKey);
            SettingsHelper.settings.commit();
        }
    }

    /**
     * Same compare-then-commit step for the user name, relying on validateUserName having filled
     * userName.
     */
    private void saveUserName(){
        String previous=SettingsHelper.settings.get(SettingKey.UserName);
        if(!userName.equals(previous)){
            SettingsHelper.settings.set(SettingKey.UserName, userName);
            SettingsHelper.settings.commit();
        }
    }
    /**
     * Compares each field with its stored setting, writes the ones that differ and records the
     * outcome in the two flags, then hands off to commitSettings. The click handler has already
     * saved and committed each valid field just before, so whether a difference is still seen here
     * depends on what SettingsHelper.settings.get returns after those writes. Returns true even
     * after a logged exception.
     */
    private boolean saveRegisterSettings(){
        try {
            String oldUrl = SettingsHelper.settings.get(SettingKey.ServerUrl);
            if (!serverUrl.equals(oldUrl)) {
                SettingsHelper.settings.set(SettingKey.ServerUrl, serverUrl);
                settingsChanged = true;
            }
            else {
                settingsUnchanged = true;
            }
            String oldUserName = SettingsHelper.settings.get(SettingKey.UserName);

            if (!userName.equals(oldUserName)) {
                SettingsHelper.settings.set(SettingKey.UserName, userName);
                settingsChanged = true;
            }else {
                settingsUnchanged = true;
            }

            String oldServerKey = SettingsHelper.settings.get(SettingKey.ServerKey);
            if (!serverKey.equals(oldServerKey)) {
                SettingsHelper.settings.set(SettingKey.ServerKey, serverKey);
                settingsChanged = true;
            }else {
                settingsUnchanged = true;
            }
            commitSettings();
        }
        catch (Exception e){
            Logger.AppLogger.error("Unable to save register settings ", e);
        }
        return true;
    }

    /**
     * Commits when anything changed. Otherwise, when settingsUnchanged is set, it calls
     * registerDevice directly, because the click handler skips that call whenever
     * settingsUnchanged is true. With neither flag set, nothing happens.
     */
    private void commitSettings(){
        if(settingsChanged) {
            try {
                Logger.AppLogger.info("Saving Settings to file");
                SettingsHelper.settings.commit();
            } catch (Exception e) {
                Logger.AppLogger.error("Error while committing installation details to settings", e);
            }
        }else if(settingsUnchanged){
            Logger.AppLogger.error("No changes to commit, Calling " +
                    "Web Service");
            registerDevice();
        }
    }

    /**
     * Reloads settings through SettingsHelper.init before the task runs. It starts
     * RegisterDeviceTask only when a network is active or connecting, and shows the network dialog
     * otherwise. A failed reload is logged and registration still goes ahead.
     */
    private void registerDevice() {
        try {
            Logger.AppLogger.info("Starting PhotoApp service");
            try {
                SettingsHelper.init(getApplicationContext());
            } catch (Exception e) {
                Logger.AppLogger.error("Unable to load new settings",e);
            }
            if(isNetworkConnected()) {
                RegisterDeviceTask registerDeviceTask = new RegisterDeviceTask(this) {
                    @Override
                    public void onRegistered(String response) {
                        Logger.AppLogger.info("ASYNC TASK RESULT "+response);
                        try {
                            if (!response.equalsIgnoreCase("")) {
                                if(!response.equalsIgnoreCase("404")) {
                                    JSONObject responseJson = new JSONObject(response);
                                    String result = responseJson.getString("result");
                                    String message = responseJson.getString("message");

                                    // Only result "1" counts as success. The data field is read as
                                    // text and parsed as a second JSON object, so a reply like
                                    // {"result":"1","message":"ok","data":"{\"showroomID\":\"7\"}"}
                                    // stores 7 as the showroom id.
                                    if (result.equalsIgnoreCase("1")) {
                                        Logger.AppLogger.info("Device Registered successfully");
                                        JSONObject deviceData = new JSONObject(responseJson.getString("data"));
                                        String showroomId = deviceData.getString("showroomID");
                                        SettingsHelper.settings.set(SettingKey.isRunningFirstTime,"false");
                                        SettingsHelper.settings.set(SettingKey.ShowRoomId,showroomId);
                                        errorMessageView.setTextColor(getResources().getColor(R.color.green_color_picker));
                                        errorMessageView.setText("Device Registered Successfully.");
                                        findViewById(R.id.soapError).setVisibility(View.VISIBLE);
                                        // Commits the showroom id and the first-run flag before
                                        // leaving. finish then removes this screen, so going back
                                        // from MainActivity does not return here.
                                        SettingsHelper.settings.commit();
                                        startActivity(new Intent(InstallationActivity.this, MainActivity.class));
                                        finish();
                                    }
                                    else {
                                        findViewById(R.id.soapError).setVisibility(View.VISIBLE);
                                        errorMessageView.setText(message);
                                        Logger.AppLogger.info("Uploading failed ");
                                    }
                                }else{
                                    findViewById(R.id.soapError).setVisibility(View.VISIBLE);
                                    errorMessageView.setText("Invalid server URL.");
                                    Logger.AppLogger.info("Invalid server URL.");
                                }
                            }
                        } catch (JSONException e) {
                            Logger.AppLogger.error("Error while parsing display device response. ", e);
                        }
                    }
                };
                registerDeviceTask.execute();
            }else{
                createNetworkDialog().show();
            }
        } catch (Exception e) {
            Logger.AppLogger.error("Exception in Saving Installation details and starting client", e);
        }
    }

    /**
     * Asks ConnectivityManager for the active network twice in one condition. The result is true
     * only when a network exists and is connected or connecting, and false on any exception.
     */
    private boolean isNetworkConnected(){
        boolean isConnected = false;
        try {
            if (((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null && ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().isConnectedOrConnecting())
                isConnected = true;
        }catch (Exception ne){
            Logger.AppLogger.error("Exception in isNetworkConnected ", ne);
        }
        return isConnected;
    }

    /**
     * Builds the offline prompt: OK opens the system settings screen and CANCEL dismisses it. Back
     * can still cancel the dialog, but touches outside it do not.
     */
    private Dialog createNetworkDialog(){
        AlertDialog.Builder networkDialog = new AlertDialog.Builder(InstallationActivity.this);
        networkDialog.setTitle("Network not available");
        networkDialog.setMessage("Please enable mobile data.");
        networkDialog.setCancelable(true);
        networkDialog.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                });
        networkDialog.setNegativeButton(
                "CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog=networkDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Finishes the activity explicitly after the default back handling.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    /**
     * uiHandler is created after initialiseView but before setupImmersiveMode registers the
     * visibility listener, so the callback has a handler to post to. The window also keeps the
     * screen on while this form is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installation_ui);
        initialiseView();
        try {
            uiHandler = new Handler();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch (Exception e){
            Logger.AppLogger.error("Exception in setting flag ", e);
        }
        try{
            setupImmersiveMode();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.transparent_black));
                getWindow().setNavigationBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.transparent_black));
            }
        }catch (Exception e){
            Logger.AppLogger.error("Error in hiding Navigation bar and title bar ", e);
        }
    }


    /**
     * Sticky immersive flags need API 19, so on older versions the bars stay visible and no
     * listener is registered.
     */
    private void setupImmersiveMode(){
        try{
            Logger.AppLogger.info("Setting up immersive mode");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                hideSystemUi();
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
            }
        }catch (Exception e){
            Logger.AppLogger.error("Unable to hide navigation bar. ", e);
        }
    }

    @Override
    protected void onDestroy(){
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        super.onDestroy();
    }

    /**
     * Posted by onSystemUiVisibilityChange to apply the immersive flags again on the handler's
     * thread.
     */
    private Runnable hideUiRunnable = new Runnable() {
                @Override
                public void run() {
                    Logger.AppLogger.info("hiding ......");
                    hideSystemUi();
                }

    };

    // When the status bar comes back, hide the system bars again after a short delay
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // A clear FULLSCREEN bit means the status bar is showing. Removing any pending run before
        // posting restarts the 4000 ms timer, so repeated changes leave a single hide scheduled
        // about 4 seconds after the last change.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            try {
                uiHandler.removeCallbacks(hideUiRunnable);
                uiHandler.postDelayed(hideUiRunnable, 4000);
            }
            catch (Exception e) {
                Logger.AppLogger.error("Exception in setting immersive mode ", e);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * The LAYOUT_ flags lay content out as if the bars were absent, so it does not shift when they
     * appear. IMMERSIVE_STICKY lets an edge swipe show the bars only for a short time.
     */
    private void hideSystemUi(){
        try{
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }catch (Exception e){
            Logger.AppLogger.error("Exception in hiding controlls : ", e);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }
}
