package com.fenvotia.utl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

public class UtlNetwork {


    private final static String TAG = "UtlNetwork";
    /**
     * True only when there is an active network and it reports being connected.
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }



    /**
     * Counts the service as reachable only when it answers 401. Any other code, or an IOException,
     * gives false. Being a network call, it must run off the main thread.
     */
    public static boolean isWebServicesAvailable(){

        HttpURLConnection connection = null; // declare connection variable outside try loop

        URL url = null;
        try {
            url = new URL("http://webservice.example:8080/ords/apex_ws/tsa/tst");
        } catch (MalformedURLException e) {

        }

        try

        {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Connection", "close"); // Makes sure the connection is not re-used.
            connection.setConnectTimeout(5000); // Wait max 5 secs.
            connection.setReadTimeout(5000);
            connection.connect();

            // The service answers 401 when it is reachable
            if(connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                connection.disconnect();
                return true;
            } else

            {
                connection.disconnect();
                return false;
            }

        }
        catch(

                IOException e)

        {
            Log.i(TAG,e.getMessage());
            connection.disconnect(); // also quits the underlying TCP connection if openend (or pooled for Keep-Alive)
            return false;
        }

    }


    /**
     * True when the name resolves through DNS. Any exception gives false. It must also run off the
     * main thread.
     */
    public static boolean isInternetAvailable() {
        try {
            // Trata de resolver la ip de google. Si no puede es porque no tiene acceso
            InetAddress ipAddr = InetAddress.getByName("google.com");
            return !ipAddr.equals("");
        } catch (Exception e) {
            return false;
        }
    }

}
