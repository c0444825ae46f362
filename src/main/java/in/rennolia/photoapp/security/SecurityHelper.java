package in.rennolia.photoapp.security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import in.rennolia.photoapp.logging.Logger;

/**
 * Prepares HTTPS connections to the showroom server.
 */
public class SecurityHelper {

    /**
     * Gives every HttpsURLConnection opened afterwards the socket factory of a TLS context that
     * trusts what the system trusts. A failure is logged and the previous factory stays.
     */
    public static void initSsl() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The three nulls select the installed providers' default key managers, trust managers
            // and random source.
            sslContext.init(null, null, null);
            // This is process-wide: every HttpsURLConnection opened later anywhere in the app uses
            // it. Calling again replaces it.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception ex) {
            Logger.AppLogger.error("Unable to initialise SSL ", ex);
        }
    }
}
