/*
 * Pushes locally stored visit and vehicle records to a remote REST service over HTTP and updates
 * each record's local sync state from the server's answers. A single worker thread checks
 * connectivity, then runs three passes over DbSaivi records selected by sync state: sync "3"
 * records go through a full upload, sync "1" records go through a status update, and sync "2" and
 * "0" records have their image files removed. Each upload or update builds a JSON body on the
 * worker thread, then hands the HTTP call to the main thread's Handler. The response callbacks
 * write the new sync state back through DbSaivi. The sync state is a numeric string that moves "3"
 * to "2" on upload, and "1" to "0" on update.
 */
package com.fenvotia.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.db.beans.VstAuto00;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;
import com.fenvotia.utl.UtlMisc;
import com.fenvotia.utl.UtlNetwork;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sync {

    /**
     * Log tag. The pass methods also append their own method name to it.
     */
    private static final String TAG = "Sync";
    /**
     * Database helper shared by every pass and every HTTP callback. It is obtained once in the
     * constructor and used to read records by sync state and to write updated states back.
     */
    private final DbSaivi databaseHelper;
    /**
     * Context handed to DbSaivi, to the connectivity check and to every AsyncHttpClient request.
     */
    private Context mContext;

    private static int MAX_ITEMS_PER_DEVICE = 1000;
    /**
     * Worker that runs one complete sync pass. It is created together with the Sync instance and
     * started by iniciaSync, so each instance can run it only once.
     */
    private Thread saThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // All three checks are computed before any logging. Only when every one is true does
            // any pass run; otherwise no local record is changed until a later run.
            boolean conn1 = UtlNetwork.isInternetAvailable();
            boolean conn2 = UtlNetwork.isWebServicesAvailable();
            boolean conn3 = UtlNetwork.isNetworkConnected(mContext);
            Log.i(TAG, "Start Sync Thread. Sync.");
            Log.i(TAG, "Try Sync checking[isInternetAvailable]?:[" + conn1 + "]");
            Log.i(TAG, "Try Sync checking[isWebServicesAvailable]?:[" + conn2 + "]");
            Log.i(TAG, "Try Sync checking[isNetworkConnected]?:[" + conn3 + "]");
            if (conn1 && conn2 && conn3) {
                Log.i(TAG, "Complete Checking. Try Sync...");
                // An exception thrown synchronously by one pass skips the passes after it.
                // Exceptions thrown later inside HTTP callbacks do not reach this catch, because
                // those callbacks run on the main thread.
                try {
                    // Order matters. completeSyncPost reads and encodes each photo file on this
                    // thread before completeSyncPostBaja deletes files, and the deletion only
                    // covers records whose state was already "2" or "0" when this pass began.
                    completeSyncPost();
                    completeSyncPostTr();
                    completeSyncPostBaja();
                } catch (Exception e) {
                    Log.i(TAG, "Sync Exception:" + e.getMessage());
                }
            } else {
                Log.i(TAG, "Conectivity fail.");
            }
            Log.i(TAG, "End Sync Thread.");
        }
    });


    /**
     * Stores the context and gets the shared database helper. No network work happens until
     * iniciaSync is called.
     */
    public Sync(Context context) {
        mContext = context;
        databaseHelper = DbSaivi.getInstance(mContext);
    }

    /**
     * Starts the worker thread. Java's Thread.start throws IllegalThreadStateException on a second
     * call, so create a new Sync for each run.
     */
    public void iniciaSync() {
        saThread.start();
    }

    // Fetches records from the server and stores them locally
    private void syncReversePost() {
        // The user is read here on the calling thread and captured for the request and its logs.
        final String currUser = GlobalAreaSingleton.getInstance().getUser();
        // The request is issued from the main thread, so its response callbacks are delivered to
        // the main Looper.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                // The only query parameter is the current user, so the server picks which records
                // to return.
                params.put("p_1", currUser);
                client.setBasicAuth("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");
                // Timeout is in milliseconds, so 100000 gives 100 seconds.
                client.setTimeout(100000);
                client.get(mContext, "http://saivi-ws.example:8080/ords/apex_ws/tsa/as", params,
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                Log.i(TAG, "RevSyncPost Request paso #1[" + currUser + "]");
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                JSONArray items = null;
                                try {
                                    // Records are expected under the "items" key of the response
                                    // object.
                                    items = response.getJSONArray("items");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.i(TAG, "RevSyncPost Success paso #2[" + currUser + "] add post others users. items obtained :" + items.length());
                                // One VstPro00 instance is reused across the loop. Each item
                                // overwrites every field set below before addPost is called with
                                // it.
                                VstPro00 vstPro00 = new VstPro00();
                                for (int i = 0; i < items.length(); i++) {
                                    try {
                                        JSONObject jsonObject = items.getJSONObject(i);
                                        // The server sends ids as strings, so they are parsed to
                                        // Integer here.
                                        vstPro00.setIdRegAlta(Integer.valueOf(jsonObject.getString("sa_lay_id")));
                                        vstPro00.setIdAuto(Integer.valueOf(jsonObject.getString("sa_lay_id_auto")));
                                        vstPro00.setUser(jsonObject.getString("sa_lay_user"));
                                        vstPro00.setNombre(jsonObject.getString("sa_lay_nombre"));
                                        vstPro00.setEmpresa(jsonObject.getString("sa_lay_empresa"));
                                        vstPro00.setAsunto(jsonObject.getString("sa_lay_asunto"));
                                        vstPro00.setVisita(jsonObject.getString("sa_lay_visita"));
                                        vstPro00.setArea(jsonObject.getString("sa_lay_area"));
                                        vstPro00.setFecha(jsonObject.getString("sa_lay_fecha"));
                                        vstPro00.setGafete(jsonObject.getString("sa_lay_gafete"));
                                        vstPro00.setFechaBaja(jsonObject.getString("sa_lay_fecha_baja"));
                                        vstPro00.setSexo(jsonObject.getString("sa_lay_sexo"));
                                        vstPro00.setTipoIdent(jsonObject.getString("sa_lay_tipo_ident"));
                                        vstPro00.setStatus(jsonObject.getString("sa_lay_status"));
                                        vstPro00.setSync(jsonObject.getString("sa_lay_sync"));
                                        vstPro00.setUserBaja(jsonObject.getString("sa_lay_user_baja"));

                                        // One addPost per item. A JSONException on one item skips
                                        // only that item, and the loop continues with the next.
                                        databaseHelper.addPost(vstPro00);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                Log.i(TAG, "onFailure. RevSyncPost paso #2. Error code:" + statusCode);
                            }
                        });
            }
        });
    }

    /**
     * Upload pass for records with sync state "3". Each record is first checked against the server
     * and uploaded only if that check fails.
     */
    private void completeSyncPost() {

        // The current method name is taken from the stack trace and only used to extend the log
        // tag.
        String l_currMethod = Thread.currentThread().getStackTrace()[1].getMethodName();

        ArrayList<VstPro00> items = databaseHelper.getAllPostsXSync("3");

        // An empty list is only logged. The loop below then does nothing.
        if (items.iterator().hasNext() == false) {
            Log.i(TAG + l_currMethod, "SyncPost Nothing to do.");
        }

        for (Iterator<VstPro00> it = items.iterator(); it.hasNext(); ) {
            VstPro00 post = it.next();
            Log.i(TAG + l_currMethod, "Iniciando Sync recepcion para :" + post.getId());

            // The VstPro00 overload runs the existence check before uploading. Its result arrives
            // later, asynchronously, on the main thread.
            submitProcess01Sync(post);

        }
    }

    /**
     * Update pass for records with sync state "1". Each one is sent as a PUT, and it moves to "0"
     * only when the server's answer matches.
     */
    private void completeSyncPostTr() {

        String l_currMethod = Thread.currentThread().getStackTrace()[1].getMethodName();

        ArrayList<VstPro00> items = databaseHelper.getAllPostsXSync("1");

        if (items.iterator().hasNext() == false) {
            Log.i(TAG + l_currMethod, "TrPost Nothing to do.");
        }

        for (Iterator<VstPro00> it = items.iterator(); it.hasNext(); ) {
            VstPro00 post = it.next();
            Log.i(TAG + l_currMethod, "Iniciando TrPost Sync recepcion para :" + post.getId());

            submitProcess01SyncTr(post);

        }
    }

    /**
     * Cleanup pass over records in states "2" and "0" together. It deletes their image files from
     * storage but does not change the records, so it runs again for the same rows on every sync.
     */
    private void completeSyncPostBaja() {

        String l_currMethod = Thread.currentThread().getStackTrace()[1].getMethodName();

        ArrayList<VstPro00> items = databaseHelper.getAllPostsXSync("2");
        ArrayList<VstPro00> itemsBaja = databaseHelper.getAllPostsXSync("0");

        // Both lists are merged so a single loop handles them. A record appears once per list it
        // was returned in.
        items.addAll(itemsBaja);

        if (items.iterator().hasNext() == false) {
            Log.i(TAG + l_currMethod, "SyncPost Nothing to do.");
        }

        for (Iterator<VstPro00> it = items.iterator(); it.hasNext(); ) {
            VstPro00 post = it.next();
            Log.i(TAG + l_currMethod, "Iniciando Sync(remove jpg files) recepcion para :" + post.getId());

            File file = null;
            String base = null;

            if (post.getUrlFoto() != null) {
                file = new File(post.getUrlFoto());
            }
            if (post.getUrlFoto2() != null) {
                file = new File(post.getUrlFoto2());
            }

            if (file != null) {
                // File.delete returns false without throwing when the file is already gone, so
                // repeated runs are harmless. The replace calls swap every "IMG" in the absolute
                // path, for example "/d/IMG_5.jpg" gives "/d/GRY_5.jpg" and "/d/BWH_5.jpg".
                base = file.getAbsolutePath();
                Log.i(TAG + l_currMethod, "Remove(base):" + base);
                file.delete();

                // Delete the GRY and BWH variants of the image
                file = new File(base.replace("IMG", "GRY"));
                file.delete();
                file = new File(base.replace("IMG", "BWH"));
                file.delete();
            }

            // Third photo, with the same original, GRY and BWH deletion as above.
            if (post.getUrlFoto3() != null) {
                file = new File(post.getUrlFoto3());
            }

            if (file != null) {
                base = file.getAbsolutePath();
                Log.i(TAG + l_currMethod, "Remove(base):" + base);
                file.delete();
                file = new File(base.replace("IMG", "GRY"));
                file.delete();
                file = new File(base.replace("IMG", "BWH"));
                file.delete();
            }
        }

    }

    /**
     * Update pass for vehicle records with sync state "1", going through the VstAuto00 overload of
     * submitProcess01SyncTr.
     */
    private void completeSyncAutoTr() {

        String l_currMethod = Thread.currentThread().getStackTrace()[1].getMethodName();

        ArrayList<VstAuto00> items = databaseHelper.getAllAutoXSync("1");

        if (items.iterator().hasNext() == false) {
            Log.i(TAG + l_currMethod, "TrAuto Nothing to do.");
        }

        for (Iterator<VstAuto00> it = items.iterator(); it.hasNext(); ) {
            VstAuto00 post = it.next();
            Log.i(TAG + l_currMethod, "Iniciando TrAuto Sync patio para :" + post.getId());

            submitProcess01SyncTr(post);

        }
    }

    /**
     * Upload pass for vehicle records with sync state "3". Unlike the visit pass, there is no
     * existence check before the POST.
     */
    private void completeSyncAuto() {

        String l_currMethod = Thread.currentThread().getStackTrace()[1].getMethodName();

        ArrayList<VstAuto00> items = databaseHelper.getAllAutoXSync("3");

        if (items.iterator().hasNext() == false) {
            Log.i(TAG + l_currMethod, "SyncAuto Nothing to do.");
        }

        for (Iterator<VstAuto00> it = items.iterator(); it.hasNext(); ) {
            VstAuto00 post = it.next();
            Log.i(TAG + l_currMethod, "Iniciando SyncAuto para :" + post.getId() + " " + post.getNumGafete() + " " + post.getMarca());

            submitProcess01Sync(post);

        }
    }

    /**
     * Builds the full upload body for a visit record on the calling thread, including encoded file
     * content from ImgSaiviExtras. It then posts TestPostIOServer to the main thread, which
     * decides whether the body is actually sent.
     */
    private void submitProcess01Sync(final VstPro00 post_i) {
        StringEntity entity = null;
        JSONObject jsonParams = new JSONObject();
        try {
            // Keys p_1 and p_2 combine a local id with the user, for example id 15 and user "u1"
            // give "15_u1", so ids from different devices stay distinct on the server.
            jsonParams.put("p_1", (post_i.getId() + "_" + post_i.getUser()));
            jsonParams.put("p_2", (post_i.getIdAuto() + "_" + post_i.getUser()));
            jsonParams.put("p_3", post_i.getUser());

            jsonParams.put("p_4", post_i.getNombre());
            jsonParams.put("p_5", post_i.getEmpresa());
            jsonParams.put("p_6", post_i.getAsunto());
            jsonParams.put("p_7", post_i.getVisita());
            jsonParams.put("p_8", post_i.getArea());
            jsonParams.put("p_9", post_i.getFecha());

            jsonParams.put("p_10", post_i.getUrlFoto());
            jsonParams.put("p_11", ImgSaiviExtras.obtieneEnc64(post_i.getUrlFoto()));
            // String.valueOf turns a null path into the text "null", so no exception occurs here.
            // File.length returns 0 for a missing file. The log shows kilobytes by integer
            // division, so 1536 bytes prints as 1.
            File file = new File(String.valueOf(post_i.getUrlFoto()));
            Log.d("TAG", " --> " + "EncodingBase64(" + file.getAbsolutePath()
                    + ") size: " + jsonParams.get("p_11").toString().length()
                    + " bytes Size of image:" + file.length() / 1024 + "Kb");

            jsonParams.put("p_12", post_i.getUrlFoto2());
            // The photo2 content comes from the "CRP" file next to it, for example ".../IMG_7.jpg"
            // becomes ".../CRP_7.jpg", while p_12 still carries the original path.
            jsonParams.put("p_13", ImgSaiviExtras.obtieneEnc64_3(String.valueOf(post_i.getUrlFoto2()).replace("IMG", "CRP")));
            file = new File(String.valueOf(post_i.getUrlFoto2()).replace("IMG", "CRP"));
            Log.d("TAG", " --> " + "EncodingBase64(" + file.getAbsolutePath()
                    + ") size: " + jsonParams.get("p_13").toString().length()
                    + " bytes Size of image:" + file.length() / 1024 + "Kb");

            jsonParams.put("p_14", post_i.getUrlFoto3());
            jsonParams.put("p_15", ImgSaiviExtras.obtieneEnc64_3(String.valueOf(post_i.getUrlFoto3()).replace("IMG", "CRP")));
            file = new File(String.valueOf(post_i.getUrlFoto3()).replace("IMG", "CRP"));
            Log.d("TAG", " --> " + "EncodingBase64(" + file.getAbsolutePath()
                    + ") size: " + jsonParams.get("p_15").toString().length()
                    + " bytes Size of image:" + file.length() / 1024 + "Kb");

            jsonParams.put("p_16", post_i.getGafete());
            jsonParams.put("p_19", post_i.getTipoIdent());
            jsonParams.put("p_20", post_i.getStatus());
            // The server receives the state one below the local one. A record in state "3" is sent
            // with p_21 = 2, which matches the "2" set locally after a confirmed upload.
            jsonParams.put("p_21", (Integer.valueOf(post_i.getSync()) - 1));
            jsonParams.put("p_22", post_i.getLat());
            jsonParams.put("p_23", post_i.getLng());
            jsonParams.put("p_24", post_i.getTipo());
            jsonParams.put("p_25", post_i.getOcr());
            jsonParams.put("p_26", post_i.getMail());
            jsonParams.put("p_27", post_i.getTipoIne());
            jsonParams.put("p_28", post_i.getNumIne());
            jsonParams.put("p_29", post_i.getUrlAudio());
            jsonParams.put("p_30", ImgSaiviExtras.obtieneEnc64_3(post_i.getUrlAudio()));
            file = new File(String.valueOf(post_i.getUrlAudio()));
            Log.d("TAG", " --> " + "EncodingBase64(" + file.getAbsolutePath()
                    + ") size: " + jsonParams.get("p_30").toString().length()
                    + " bytes Size of audio:" + file.length() / 1024 + "Kb");

            // The body is sent as UTF-8 JSON. The content type passed with the POST matches this.
            entity = new StringEntity(jsonParams.toString(), "UTF-8");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final StringEntity requestEntity = entity;

        // The HTTP call is posted to the main thread. The encoding above has already run on the
        // worker thread, so the main thread only does the request.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                TestPostIOServer(post_i, requestEntity);
            }
        });

    }

    /**
     * Builds the upload body for a vehicle record and posts it straight to submitProcess02Sync on
     * the main thread, with no existence check first.
     */
    private void submitProcess01Sync(final VstAuto00 post_i) {
        StringEntity entity = null;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("p_1", (post_i.getId() + "_" + post_i.getUser()));
            // p_2 links the vehicle to its visit record through idReg, with the same "id_user"
            // format as p_1.
            jsonParams.put("p_2", (post_i.getIdReg() + "_" + post_i.getUser()));
            jsonParams.put("p_3", post_i.getUser());
            jsonParams.put("p_4", post_i.getPlaca());
            jsonParams.put("p_5", post_i.getMarca());
            jsonParams.put("p_6", post_i.getMod());
            jsonParams.put("p_7", post_i.getColor());
            jsonParams.put("p_8", post_i.getNumPers());
            jsonParams.put("p_9", post_i.getNumPersSitio());
            jsonParams.put("p_10", post_i.getUrlFoto());
            jsonParams.put("p_11", ImgSaiviExtras.obtieneEnc64(post_i.getUrlFoto()));
            jsonParams.put("p_12", post_i.getUrlFoto2());
            jsonParams.put("p_13", ImgSaiviExtras.obtieneEnc64(post_i.getUrlFoto2()));
            jsonParams.put("p_14", post_i.getFecha());
            jsonParams.put("p_15", post_i.getFechaBaja());
            jsonParams.put("p_16", post_i.getStatus());
            jsonParams.put("p_17", (post_i.getNumGafete()));
            // As for visits, the state is sent one lower, so "3" is sent as 2.
            jsonParams.put("p_18", (Integer.valueOf(post_i.getSync()) - 1));
            jsonParams.put("p_19", post_i.getLat());
            jsonParams.put("p_20", post_i.getLng());
            // "IMG" contains no regex metacharacters, so replaceAll acts like replace here. Both
            // the path and the encoded content refer to the BWH variant of the third photo.
            jsonParams.put("p_21", post_i.getUrlFoto3().replaceAll("IMG", "BWH"));
            jsonParams.put("p_22", ImgSaiviExtras.obtieneEnc64(post_i.getUrlFoto3().replaceAll("IMG", "BWH")));
            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final StringEntity requestEntity = entity;

        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                submitProcess02Sync(requestEntity, post_i);
            }
        });

    }

    // Queries the server for the record; on success marks it as synced locally, else sends it
    private void TestPostIOServer(final VstPro00 post_i, final StringEntity requestEntity) {
        AsyncHttpClient client = new AsyncHttpClient();

        client.setTimeout(100000);
        client.addHeader("User-Agent", "saivi-app-v0.1");
        client.setBasicAuth("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");

        RequestParams params = new RequestParams();
        params.put("p_1", post_i.getId());
        params.put("p_2", post_i.getUser());
        client.setBasicAuth("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");
        client.setTimeout(100000);
        client.get(mContext, "http://saivi-ws.example:8080/ords/apex_ws/tsa/sa", params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Only an exact 200 marks the record. Any other success code leaves it in
                        // state "3", so it is checked again on the next run.
                        if (statusCode == 200) {
                            Log.i(TAG, "Success paso #1[" + post_i.getId() + "] confirmado");
                            // The server already holds the record: it is marked sent and not sent again.
                            post_i.setSync("2");
                            databaseHelper.updatePost(post_i);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.i(TAG, "onFailure:" + "paso #2[" + post_i.getId() + "] para leer. Error Code:" + statusCode);
                        // Only failures delivered to this String-body callback start the upload.
                        // The stored entity is reused, so it reflects the record as it was when
                        // the pass read it.
                        submitProcess02Sync(requestEntity, post_i);
                    }
                });
    }

    /**
     * Uploads a visit record with a POST, then confirms it with a GET on the same resource. Only
     * after both succeed is the local state moved to "2".
     */
    private void submitProcess02Sync(StringEntity entity, final VstPro00 post_i) {


        // Logs the body size in readable units through UtlMisc. This reads the entity's content
        // length before any request is made.
        Log.i(TAG, "Len entity: " + UtlMisc.humanReadableByteCount(entity.getContentLength(), false));

        // The client is final because the success callback reuses it for the confirming GET.
        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000);
        client.addHeader("User-Agent", "saivi-app-v0.1");
        client.setBasicAuth("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");
        client.post(mContext, "http://saivi-ws.example:8080/ords/apex_ws/tsa/sa", entity, "application/json;charset=UTF-8",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        Log.i(TAG, "Request paso #1[" + post_i.getId() + "]");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.i(TAG, "Success paso #1[" + post_i.getId() + "]");

                        RequestParams params = new RequestParams();
                        params.put("p_1", post_i.getId());
                        params.put("p_2", post_i.getUser());
                        client.setBasicAuth("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");
                        client.setTimeout(100000);
                        client.get(mContext, "http://saivi-ws.example:8080/ords/apex_ws/tsa/sa", params,
                                new JsonHttpResponseHandler() {

                                    @Override
                                    public void onStart() {
                                        Log.i(TAG, "Request paso #2[" + post_i.getId() + "] para leer");
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        Log.i(TAG, "Success paso #2[" + post_i.getId() + "] confirmado");
                                        // State "2" keeps the record out of the upload pass and
                                        // puts it into the file-cleanup pass on the next run.
                                        post_i.setSync("2");
                                        databaseHelper.updatePost(post_i);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        // A failed confirmation leaves the state at "3". The next
                                        // run's existence check may then find the record and mark
                                        // it without uploading again.
                                        Log.i(TAG, "onFailure:" + "paso #2[" + post_i.getId() + "] para leer. Error Code:" + statusCode);
                                    }
                                });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Log.i(TAG, "onFailure request. Code error:" + statusCode + " para paso #1[" + post_i.getId() + "]");
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        Log.i(TAG, "Retry #" + retryNo);
                    }
                }
        );
    }

    /**
     * Same two-step POST and confirming GET as the visit version, but against the "sa2" resource
     * and writing back through updateAuto.
     */
    private void submitProcess02Sync(StringEntity entity, final VstAuto00 post_i) {

        Log.i(TAG, "Len entity " + UtlMisc.humanReadableByteCount(entity.getContentLength(), false));

        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000);
        // Sets the library's retry behavior for this client: at most 2 retries, with 10000 as the
        // retry timeout in milliseconds.
        client.setMaxRetriesAndTimeout(2, 10000); //Retry max times and timeout
        client.addHeader("User-Agent", "saivi-app-v0.1");
        client.setBasicAuth("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");
        client.post(mContext, "http://saivi-ws.example:8080/ords/apex_ws/tsa/sa2", entity, "application/json;charset=UTF-8",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        Log.i(TAG, "Request paso #1[" + post_i.getId() + "]");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.i(TAG, "Success paso #1[" + post_i.getId() + "]");

                        RequestParams params = new RequestParams();
                        params.put("p_1", post_i.getId());
                        params.put("p_2", post_i.getUser());
                        client.setBasicAuth("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");
                        client.setTimeout(100000);
                        client.get(mContext, "http://saivi-ws.example:8080/ords/apex_ws/tsa/sa2", params,
                                new JsonHttpResponseHandler() {

                                    @Override
                                    public void onStart() {
                                        Log.i(TAG, "Request paso #2[" + post_i.getId() + "]");
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        Log.i(TAG, "Success paso #2.[" + post_i.getId() + "]");
                                        // A confirmed vehicle upload moves the local state from
                                        // "3" to "2", the same as visits.
                                        post_i.setSync("2");
                                        databaseHelper.updateAuto(post_i);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        Log.i("Error----> ", "" + statusCode);
                                    }
                                });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Log.i(TAG, "Failure request: Code error->" + statusCode);
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        Log.i(TAG, "Retry #" + retryNo);
                    }
                }
        );
    }

    /**
     * Builds the small update body for a visit record in state "1". It carries the server-side id
     * (idSync), status, end-date fields and the lowered state, then posts the PUT to the main
     * thread.
     */
    private void submitProcess01SyncTr(final VstPro00 post_i) {
        StringEntity entity = null;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("p_1", post_i.getIdSync());
            jsonParams.put("p_2", post_i.getStatus());
            jsonParams.put("p_3", post_i.getFechaBaja());
            jsonParams.put("p_4", post_i.getUser());
            jsonParams.put("p_5", post_i.getUserBaja());
            // The state sent is the local state minus one, so "1" is sent as 0. That is the value
            // the response check below expects to see back.
            jsonParams.put("p_6", Integer.valueOf(post_i.getSync()) - 1);
            jsonParams.put("p_7", post_i.getSexo());
            entity = new StringEntity(jsonParams.toString(), "UTF-8");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final StringEntity requestEntity = entity;

        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                submitProcess02SyncTr(requestEntity, post_i);
            }
        });
    }

    /**
     * Vehicle version of the update body. The p_ keys map to different fields than in the visit
     * version (p_5 is numPersSitio, p_6 is userBaja, p_7 is the lowered state), so the server
     * resources for each record type must stay in step with these layouts.
     */
    private void submitProcess01SyncTr(final VstAuto00 post_i) {
        StringEntity entity = null;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("p_1", post_i.getIdSync());
            jsonParams.put("p_2", post_i.getStatus());
            jsonParams.put("p_3", post_i.getFechaBaja());
            jsonParams.put("p_4", post_i.getUser());
            jsonParams.put("p_5", post_i.getNumPersSitio());
            jsonParams.put("p_6", post_i.getUserBaja());
            jsonParams.put("p_7", Integer.valueOf(post_i.getSync()) - 1);
            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final StringEntity requestEntity = entity;

        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                submitProcess02SyncTr(requestEntity, post_i);
            }
        });
    }

    /**
     * Sends the visit update with a PUT and lowers the local state only when the server's answer
     * confirms exactly what was asked.
     */
    private void submitProcess02SyncTr(StringEntity entity, final VstPro00 post_i) {
        Log.i(TAG, "Len entity:" + UtlMisc.humanReadableByteCount(entity.getContentLength(), false));
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000);
        client.addHeader("User-Agent", "saivi-app-v0.1");
        client.setBasicAuth("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");
        client.put(mContext, "http://saivi-ws.example:8080/ords/apex_ws/tsa/sa", entity, "application/json;charset=UTF-8",
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        Log.i(TAG, "Request paso Transaction #1[" + post_i.getId() + "]");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i(TAG, "Success paso #1[" + post_i.getId() + "]");
                        Log.i(TAG, "Analizando response paso #1[" + post_i.getId() + "] para confirmar");
                        try {
                            // sa_layout_rc must be "1", meaning the server reported one written
                            // row. Any other count is logged and the record keeps state "1" for a
                            // later retry.
                            if (response.getString("sa_layout_rc").equalsIgnoreCase("1") == true) {
                                // The answer must name the same server id, a status of "baja" and
                                // a sync value of "0" (all compared ignoring case). Otherwise
                                // nothing is stored.
                                if (Integer.valueOf(response.getString("sa_lay_id")).equals(post_i.getIdSync())
                                        && response.getString("sa_lay_status").equalsIgnoreCase("baja")
                                        && response.getString("sa_lay_sync").equalsIgnoreCase("0")
                                        ) {
                                    Log.i(TAG, "Success paso Transaction #1[" + post_i.getId() + "] confirmado");
                                    // The state drops by one, for example "1" becomes "0". That
                                    // places the record in the "0" list read by
                                    // completeSyncPostBaja, so its image files are removed on the
                                    // next run.
                                    post_i.setSync("" + (Integer.valueOf(post_i.getSync()) - 1));
                                    databaseHelper.updatePost(post_i);
                                } else {
                                    Log.i(TAG, "Error paso Transaction #1[" + post_i.getId() + "] No coinciden los campos de IdReg, Sync y Status.");
                                }
                            } else {
                                Log.i(TAG, "Error paso Transaction #1[" + post_i.getId()
                                        + "] se escribieron(servidor) +- regs. de los esperados sa_layout_rc:"
                                        + response.getString("sa_layout_rc"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.i(TAG, "onFailure request: Code error->" + statusCode + " para paso #1[" + post_i.getId() + "]");
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        Log.i(TAG, "Retry #" + retryNo);
                    }
                }
        );
    }

    /**
     * Vehicle version of the PUT update against "sa2". It uses the same confirmation rules and
     * writes back through updateAuto.
     */
    private void submitProcess02SyncTr(StringEntity entity, final VstAuto00 post_i) {
        Log.i(TAG, "Len entity:" + UtlMisc.humanReadableByteCount(entity.getContentLength(), false));
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000);
        client.addHeader("User-Agent", "saivi-app-v0.1");
        client.setBasicAuth("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");
        client.put(mContext, "http://saivi-ws.example:8080/ords/apex_ws/tsa/sa2", entity, "application/json;charset=UTF-8",
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        Log.i(TAG, "Request paso Transaction #1[" + post_i.getId() + "]");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i(TAG, "Success paso #1[" + post_i.getId() + "]");
                        Log.i(TAG, "Analizando response paso #1[" + post_i.getId() + "] para confirmar");
                        try {
                            if (response.getString("sa_layout_rc").equalsIgnoreCase("1") == true) {
                                if (Integer.valueOf(response.getString("sa_lay_id")) == post_i.getIdSync()
                                        && response.getString("sa_lay_status").equalsIgnoreCase("baja")
                                        && response.getString("sa_lay_sync").equalsIgnoreCase("0")
                                        ) {
                                    Log.i(TAG, "Success paso Transaction #1[" + post_i.getId() + "] confirmado");
                                    // After a matching answer, the vehicle state is lowered by
                                    // one, so "1" becomes "0".
                                    post_i.setSync("" + (Integer.valueOf(post_i.getSync()) - 1));
                                    databaseHelper.updateAuto(post_i);
                                } else {
                                    Log.i(TAG, "Error paso Transaction #1[" + post_i.getId() + "] No coinciden los campos de IdReg, Sync y Status.");
                                }
                            } else {
                                Log.i(TAG, "Error paso Transaction #1[" + post_i.getId()
                                        + "] se escribieron(servidor) +- regs. de los esperados sa_layout_rc:"
                                        + response.getString("sa_layout_rc"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // The failure log also includes the response text, and the record stays in
                        // state "1" for the next run.
                        Log.i(TAG, "onFailure request: Code error->" + statusCode + " " + responseString + " para paso #1[" + post_i.getId() + "]");
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        Log.i(TAG, "Retry #" + retryNo);
                    }
                }
        );
    }

}
