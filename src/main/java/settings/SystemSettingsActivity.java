/*
 * Provides a settings screen with buttons that edit three stored values (server key, server URL
 * and manager email) through input dialogs, plus a button that leaves the screen. The layout is
 * built only once the requested runtime permissions are held: onCreate and onResume ask for them
 * when missing, and onRequestPermissionsResult builds the screen or closes it depending on the
 * answer. Each dialog reads its current value from SettingsHelper.settings and writes back with
 * set followed by commit. Saving a changed server key or URL also marks the app as running for the
 * first time and starts MainActivity. While the screen is shown, the system bars are kept hidden
 * and are hidden again a few seconds after the user reveals them.
 */
package settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import in.rennolia.photoapp.MainActivity;
import in.rennolia.photoapp.R;
import in.rennolia.photoapp.logging.Logger;
import in.rennolia.photoapp.utils.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

public class SystemSettingsActivity extends Activity implements View.OnSystemUiVisibilityChangeListener {

	private Button backButton;

	private Button serverKeyButton;

	private Button serverUrlButton;

	private Button managerEmailButton;

	private Handler handler;

	/**
	 * Assigned in setupUi, so it stays null if the screen was never built.
	 */
	Context context;

	private int hideDelay = 100;

	/**
	 * Tag for android.util.Log in the lifecycle catch blocks; the rest of the class logs through
	 * Logger.AppLogger.
	 */
	private String TAG = "PhotoApp";

	/**
	 * Posted by onSystemUiVisibilityChange through handler; the same instance is also what
	 * removeCallbacks cancels, so it must not be replaced.
	 */
	private Runnable hideRunnable = new Runnable() {
		public void run() {
			Logger.AppLogger.debug("hiding ......");

			hideSystemUi();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			// The layout is only built when every requested permission is already held; otherwise
			// the request is started and setupUi waits for onRequestPermissionsResult.
			if (!PermissionHelper.checkPermissions(this, PermissionHelper.getRequestedPermissions(this))) {
                PermissionHelper.askPermissions(this);
            } else {
                setupUi ();
            }
		} catch(PackageManager.NameNotFoundException  nx) {
            Log.e(TAG, "NameNotFoundException in onCreate ", nx);
        } catch (Exception ex) {

			Log.e(TAG, "Exception in onCreate ", ex);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored here.
        if(requestCode == 1) {
            try {
                if (grantResults.length > 0) {
                    // Collect the permissions that were denied
                    List<Integer> permissionsFalied = new ArrayList<>();
                    // A permission counts as failed whether it was denied once or with "don't ask
                    // again".
                    for (int i = 0; i < permissions.length; i++) {
                        boolean denied = grantResults[i] != PackageManager.PERMISSION_GRANTED;
                        if(denied)
                            permissionsFalied.add(i);
                    }

                    // With none denied, permissions are granted. Settings are initialised before
                    // setupUi because the dialogs read SettingsHelper.settings.
                    if (permissionsFalied.size() == 0) {
                        PermissionHelper.granted = true;
                        SettingsHelper.init(this);
                        setupUi();
                    } else {
                        // Every index in permissionsFalied was collected because its result was
                        // not granted, so this check fails on the first entry and the screen
                        // closes whenever at least one permission was refused.
                        boolean allow = true;
                        for (int i = 0; i < permissionsFalied.size() && allow; i++) {
                            if(grantResults[permissionsFalied.get(i)] != PackageManager.PERMISSION_GRANTED)
                                allow = false;
                        }
                        // Without its permissions the screen can't be built, so the user is told
                        // and it closes instead of staying blank.
                        if (!allow) {
                            Toast.makeText(this, "Permissions are required to use this app", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.AppLogger.error("Error in onRequestPermission ", ex);
            }
        }
    }

	/**
	 * Two separate try blocks are used so that a failure in window setup still lets the buttons be
	 * found and wired.
	 */
	private void setupUi() {
		try {
			Logger.AppLogger.info("onCreate SystemSettingsActivity");

			setContentView(R.layout.settings_activity);

			// Keeps the display awake for as long as this window is shown.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Created on the main thread, so the delayed re-hide in onSystemUiVisibilityChange
			// runs on the UI thread.
			handler = new Handler();

			// setStatusBarColor and setNavigationBarColor exist only from API 21, hence the
			// version guard.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.transparent_black));
				getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.transparent_black));
			}
		} catch (Exception ex) {

			Logger.AppLogger.error("Error : ", ex);
		}

		context = this;
		try {

			serverKeyButton = findViewById(R.id.buttonServerKey);
			serverUrlButton = findViewById(R.id.buttonServerUrl);
			managerEmailButton = findViewById(R.id.buttonManagerEmail);
			backButton = findViewById(R.id.buttonSettingsBack);

			// The font has its own try so that a missing or unreadable asset only leaves the
			// default typeface, and the click listeners below are still attached.
			try {
				Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(),
						"font/GlacialIndifference-Regular.otf");

				backButton.setTypeface(font);
				serverKeyButton.setTypeface(font);
				serverUrlButton.setTypeface(font);
				managerEmailButton.setTypeface(font);

			} catch (Exception ex) {
				Logger.AppLogger.error("Exception in setting font on button text", ex);
			}

			// Routes through handleBack because onBackPressed is overridden to do nothing.
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handleBack();

				}
			});

			serverKeyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showServerKeyDialog();
				}
			});

			serverUrlButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showServerUrlDialog();
				}
			});

			managerEmailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showManagerEmailDialog();
				}
			});

		} catch (Exception ex) {
			Logger.AppLogger.error("Exception in on create SettingsActivity ", ex);
		}
	}

	private void showServerKeyDialog() {
		try {
			Logger.AppLogger.info("opening change serverKey dialog....");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final EditText input = new EditText(this);
			input.setPadding(50, 30, 0, 30);

			// The stored value is dereferenced directly, so a null here throws and is caught
			// below, which means the dialog is never shown.
			String oldServerKey = SettingsHelper.settings.get(SettingKey.ServerKey);

			// With an empty stored key the field starts blank; otherwise it is prefilled and the
			// cursor is moved to the end.
			if (!oldServerKey.equalsIgnoreCase("")) {
				input.setText(oldServerKey);
				Logger.AppLogger.info("previous serverKey found");

			}
			input.setSelection(input.getText().length());

			builder.setTitle("Please Enter Server Key");
			builder.setView(input);

			builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {

						String changedServerKey = input.getText().toString();

						// Read again at save time rather than reusing the value captured when the
						// dialog opened.
						String oldServerKey = SettingsHelper.settings.get(SettingKey.ServerKey);

						Logger.AppLogger
								.info("Comparing old server key with changed server key");

						// The comparison ignores case, so changing only the case (for example from
						// "abc" to "ABC") counts as unchanged and nothing is saved.
						if (!oldServerKey.equalsIgnoreCase(changedServerKey)) {
							Logger.AppLogger.debug("Old server key and new server key is not same.");
							// An empty entry is never stored, so the key cannot be cleared from
							// this dialog; the dialog still closes without a message.
							if (!changedServerKey.equalsIgnoreCase("")) {

								SettingsHelper.settings.set(SettingKey.ServerKey, changedServerKey);

								SettingsHelper.settings.commit();

								Logger.AppLogger.debug("Changed server key settings saved, redirect to mainactivity");

								// Runs only after commit, so MainActivity starts with the new key
								// already stored.
								redirectToMainActivity();

							}

						} else {

							Logger.AppLogger.debug("Old server key and new server keys are same.");

						}

					} catch (Exception ex) {
						Logger.AppLogger.error("Exception in setting Server Key ", ex);
					}

				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.show();

		} catch (Exception ex) {
			Logger.AppLogger.error("Exception in setting Server Key in dialog ", ex);
		}
	}

	private void showServerUrlDialog() {
		try {
			Logger.AppLogger.info("opening change serverUrl Dialog ....");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final EditText input = new EditText(this);
			input.setPadding(50, 30, 0, 30);

			// Unlike the server key, the stored URL is set into the field without an empty check.
			String oldServerUrl = SettingsHelper.settings.get(SettingKey.ServerUrl);

			Logger.AppLogger.info("old serverUrl " + oldServerUrl);

			input.setText(oldServerUrl);
			input.setSelection(input.getText().length());

			builder.setTitle("Please Enter Server Url");
			builder.setView(input);

			builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {

						String changedServerUrl = input.getText().toString();
						Logger.AppLogger.info("changed server url " + changedServerUrl);

						String oldServerUrl = SettingsHelper.settings.get(SettingKey.ServerUrl);

						Logger.AppLogger
								.info("Old server url : " + oldServerUrl + " changed server url : " + changedServerUrl);

						// Same rules as the server key: a change in case only or an empty entry
						// leaves the stored URL untouched and does not redirect.
						if (!oldServerUrl.equalsIgnoreCase(changedServerUrl)) {
							Logger.AppLogger.debug("Old server url and new server url is not same.");
							if (!changedServerUrl.equalsIgnoreCase("")) {

								SettingsHelper.settings.set(SettingKey.ServerUrl, changedServerUrl);

								SettingsHelper.settings.commit();

								Logger.AppLogger.debug("Changed server url settings saved, redirect to mainactivity");

								redirectToMainActivity();
							}
						}

					} catch (Exception ex) {
						Logger.AppLogger.error("Exception in setting ServerUrl ", ex);
					}

				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.show();

		} catch (Exception ex) {
			Logger.AppLogger.error("Exception in setting ServerUrl in dialog ", ex);
		}
	}

	private void showManagerEmailDialog() {
		try {
			Logger.AppLogger.info("opening change Manager Email Dialog ....");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final EditText input = new EditText(this);
			input.setPadding(50, 30, 0, 30);

			// Final so the Save listener compares against the value shown when the dialog opened,
			// not against whatever is stored at the moment Save is pressed.
			final String previousEmail = SettingsHelper.settings.get(SettingKey.ManagerEmail);

			Logger.AppLogger.info("old ManagerEmail " + previousEmail);

            input.setText(previousEmail);
			input.setSelection(input.getText().length());

			builder.setTitle("Please Enter Manager's Email");
			builder.setView(input);

			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Only gives live feedback: an empty field shows no error, and the error does
					// not stop the dialog's Save button.
					if(s.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches()) {
						input.setError("Enter valid email id");
					} else
						input.setError(null);
				}
			});

			builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String changedEmail = input.getText().toString();

						// Exact, case-sensitive comparison, unlike the key and URL dialogs;
						// changing only the case of the address is saved.
						if(!changedEmail.equals(previousEmail)) {
                            // An empty value clears the manager email
                            if (changedEmail.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(changedEmail).matches()) {
                                SettingsHelper.settings.set(SettingKey.ManagerEmail, changedEmail);
                                Logger.AppLogger.info("changed ManagerEmail " + changedEmail);
                                SettingsHelper.settings.commit();
                            }
                        } else {
						    Logger.AppLogger.info("Email id either blank or invalid");
                        }
					} catch(Exception ex) {
						Logger.AppLogger.error("Exception in setting Manager Email ", ex);
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.show();
		} catch (Exception ex) {
			Logger.AppLogger.error("Exception in setting  Manager Email in dialog ", ex);
		}
	}

	/**
	 * The suppression covers the immersive flags used below and in hideSystemUi, which only exist
	 * from API 19 and are guarded by the KitKat check.
	 */
	@SuppressLint("InlinedApi")
	private void enableImmersiveMode() {
		try {

			Logger.AppLogger.debug("Setting up immersive mode");

			// From API 19 the bars are hidden and the listener is registered so they can be
			// re-hidden later; on API 14 to 18 only the navigation bar is hidden, with no
			// listener, so it stays visible once the user brings it back.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				hideSystemUi();

				this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		} catch (Exception ex) {
			Logger.AppLogger.error("Unable to hide navigation bar. ", ex);
		}

	}

	private void hideSystemUi() {
		try {

			// The LAYOUT_* flags keep the content laid out as if the bars were hidden, so the
			// layout does not jump when they appear or disappear. SYSTEM_UI_FLAG_IMMERSIVE keeps
			// the bars hidden during ordinary touches; they come back only after a swipe from the
			// screen edge.
			this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE);
		} catch (Exception ex) {
			Logger.AppLogger.error("Exception in hiding controlls : ", ex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Checked again on every resume, so permissions revoked while the screen was in the
			// background trigger a new request instead of immersive mode.
			if (!PermissionHelper.checkPermissions(this, PermissionHelper.getRequestedPermissions(this))) {
				PermissionHelper.askPermissions(this);
			} else {
				Logger.AppLogger.info("onResume SystemSettingsActivity");
				enableImmersiveMode();
			}
		} catch(PackageManager.NameNotFoundException  nx) {
			Log.e(TAG, "NameNotFoundException in onResume SystemSettingsActivity", nx);
		} catch (Exception ex) {
			Log.e(TAG, "Exception in onResume SystemSettingsActivity", ex);
		}
	}

	// The hardware back key is ignored; leaving is only possible via the back button
	@Override
	public void onBackPressed() {
	}

	/**
	 * Calls the superclass's onBackPressed directly, bypassing the empty override, so the default
	 * back behaviour (finishing this activity) runs only from the on-screen button.
	 */
	public void handleBack() {
		super.onBackPressed();
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// Re-hide the system bars a while after they became visible
		if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
			try {
				// Cancelling first leaves at most one pending hide, so each new reveal restarts
				// the 4000 ms wait instead of queueing another run.
				handler.removeCallbacks(hideRunnable);

				handler.postDelayed(hideRunnable, 4000);

			} catch (Exception ex) {
				Logger.AppLogger.error("Exception in setting immersive mode ", ex);
			}
		}
	}

	private void redirectToMainActivity() {
		try {

			Logger.AppLogger.debug("Inside redirectToMainActivity");

			// Stores the string "true" (not a boolean) before MainActivity starts, so the flag is
			// already committed when that activity starts.
			SettingsHelper.settings.set(SettingKey.isRunningFirstTime, "true");
			SettingsHelper.settings.commit();

			// Started without finish(), so this settings screen stays on the back stack beneath
			// MainActivity.
			Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(myIntent);

		} catch (Exception ex) {
			Logger.AppLogger.error("Error while redirecting to mainactivity from setting page ", ex);
		}
	}

}
