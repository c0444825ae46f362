/*
 * Runs device registration off the main thread while a non-cancelable progress dialog is shown,
 * then hands the reply to a subclass. onPreExecute shows the dialog and doInBackground calls the
 * registrar. onPostExecute goes through finishRegistration, which calls onRegistered before it
 * dismisses the dialog.
 */
package in.rennolia.photoapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import in.rennolia.photoapp.logging.Logger;
import in.rennolia.photoapp.network.DeviceRegistrar;

public abstract class RegisterDeviceTask extends AsyncTask<Void, Void, String> {

    Context context = null;
    private ProgressDialog progressDialog = null;

    public RegisterDeviceTask(Context context) {
        this.context = context;
        // The dialog is built here from the given context but only shown in onPreExecute.
        progressDialog = new ProgressDialog(this.context);
    }

    @Override
    protected String doInBackground(Void... params) {

        // Starts empty so a registration that throws reaches onRegistered as an empty string
        // instead of null.
        String response = "";
        try {
            DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
            response = deviceRegistrar.register();
        } catch (Exception ex) {
            Logger.AppLogger.error("Error while doInBackgroung in Register Display AsynkTask ", ex);
        }
        return response;
    }

    /**
     * Called on the main thread with the registrar's reply, or an empty string when registration
     * threw.
     */
    public abstract void onRegistered(String result);

    protected void finishRegistration(String result) {

        onRegistered(result);

        try{
            // Clearing the reference after dismissal makes any later call skip the dismiss.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }catch (Exception ex){
            Logger.AppLogger.error("Error while dissmissing progressDialog in Register Display AsynkTask ", ex);
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPostExecute(String result) {
        finishRegistration(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try{
            progressDialog.setMessage("Registering Device...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }catch (Exception ex){
            Logger.AppLogger.error("Unable to show progressDialog in Register Display AsynkTask ", ex);
        }
    }
}
