/*
 * Uploads image files as one multipart POST per file through a shared static Volley queue and
 * merges the per-file JSON replies into a single callback. requestImageUpload shows a progress
 * dialog for an Activity, enqueues a MultipartRequest per item, posts a progress notification, and
 * starts the queue after all requests are added. MultiPartStack runs these requests with an Apache
 * HTTP client and sends the WebView's cookies for the target host. For an Activity context, an
 * error or a non-JSON reply removes the dialog and calls cancelAllRequestInQueue, which replaces
 * the notification and cancels every queued request.
 */
package com.daltedor.apper.http;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.daltedor.apper.MainActivity;
import com.daltedor.apper.R;
import com.daltedor.apper.common.Constants;
import com.daltedor.apper.upload.UploadItem;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadRequester {
    private static final String TAG = "ImageUploadRequester";
    /**
     * Every notification here (progress, completion and cancellation) uses this one id, so each
     * new one replaces the previous instead of stacking.
     */
    private static final int NOTIFY_INDEX = 415;
    /**
     * Id given to Activity.showDialog and removeDialog, which route through the Activity's
     * onCreateDialog for this id.
     */
    private static final int PROGRESS_DIALOG_UPLOAD = 1;

    public static void requestImageUpload(final Context context,
                                          String uploadUrl,
                                          final ArrayList<UploadItem> uploadItemList,
                                          final Response.Listener<String> successCallBack) {

        // A null context or an empty URL returns silently, so no dialog appears and the success
        // callback never runs.
        if (context == null)
            return;
        if (TextUtils.isEmpty(uploadUrl))
            return;
        // Only an Activity can host the progress dialog; other contexts upload without one, and
        // every later removeDialog has the same guard.
        if(context instanceof Activity){
            Activity activity = (Activity) context;
            activity.showDialog(PROGRESS_DIALOG_UPLOAD);
        }
        // Nothing is ever put in this map, so each request carries only its file part.
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

        //Volley Multipart request to upload file
        if (queue == null) {
            // The queue is created lazily once with the multipart stack; newRequestQueue starts
            // it, so it is stopped at once to hold the requests added below until queue.start() at
            // the end.
            queue = Volley.newRequestQueue(context, new MultiPartStack());
            queue.stop();
        }
        // Collects the parsed replies of this call; when its size reaches the item count, every
        // upload has answered.
        final List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();

        // Wraps the caller's callback so that the progress dialog is removed after the merged
        // result is delivered.
        final Response.Listener<String> completeSuccessCallback = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(successCallBack != null)
                    successCallBack.onResponse(response);
                if (context instanceof Activity ){
                    Activity activity = (Activity)context;
                    activity.removeDialog(PROGRESS_DIALOG_UPLOAD);
                }
            }
        };

        int i, n;
        boolean isInMainPage = uploadUrl.matches("(?i).*cloud.*");
        for (i = 0, n = uploadItemList.size(); i < n; i++) {

            /* 각각 이미지 업로드에 대한 응답 */
            final int progressIndex = i;
            // Tags each reply with its item's position, because replies can arrive in any order.
            final Response.Listener<String> responseListener = new Response.Listener<String>() {


                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        jsonObject.put("index", progressIndex);
                        jsonObjectList.add(jsonObject);
                        // Only the reply that completes the set does the merging and the
                        // completion notification; earlier replies just accumulate.
                        if (jsonObjectList.size() == uploadItemList.size()) {
                            // A single upload hands back the server's object itself with the added
                            // index removed; several uploads produce a JSON array.
                            if (jsonObjectList.size() == 1) {
                                //if only one item upload
                                jsonObject.remove("index");
                                completeSuccessCallback.onResponse(jsonObject.toString());
                            } else {
                                //if multiple item upload
                                Collections.sort(jsonObjectList, new Comparator<JSONObject>() {
                                    @Override
                                    public int compare(JSONObject lhs, JSONObject rhs) {
                                        try {
                                            // Sorts ascending by the injected index, e.g. replies
                                            // arriving for items 2, 0, 1 become [0, 1, 2],
                                            // matching uploadItemList order; an object lacking the
                                            // key compares as equal.
                                            return lhs.getInt("index") < rhs.getInt("index") ? -1 : (lhs.getInt("index") > rhs.getInt("index") ? 1 : 0);
                                        } catch (JSONException e) {
                                            return 0;
                                        }
                                    }
                                });
                                // The array holds the tagged objects themselves, so each keeps its
                                // "index" field in multi-item results.
                                JSONArray jsonArray = new JSONArray(jsonObjectList);
                                completeSuccessCallback.onResponse(jsonArray.toString());
                            }
                            //Notification complete

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                            // Reuses NOTIFY_INDEX to replace the progress notification;
                            // setProgress(0, 0, false) removes the bar, and auto-cancel dismisses
                            // it on tap.
                            builder.setContentTitle(uploadItemList.size() + "개 이미지 업로드완료 ");
                            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
                            builder.setSmallIcon(R.drawable.ic_launcher);
                            builder.setAutoCancel(true);
                            builder.setProgress(0, 0, false);

                            Intent completeIntent = new Intent(context, MainActivity.class);
                            // Every PendingIntent here uses request code 257 with
                            // FLAG_UPDATE_CURRENT, so the newest one overwrites the extras of the
                            // previous; this one carries no isReload.
                            PendingIntent pendingCompleteIntent = PendingIntent.getActivity(context, 257, completeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(pendingCompleteIntent);
                            NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            noti.notify(NOTIFY_INDEX, builder.build());
                        }
                        Log.d(TAG, "jsonObject : " + jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (context instanceof Activity) {
                            ((Activity) context).removeDialog(PROGRESS_DIALOG_UPLOAD);
                            cancelAllRequestInQueue(context);
                        }
                    }
                }
            };

            /* 이미지파트 */
            Map<String, File> imageParams = new LinkedHashMap<String, File>();
            File imageFIle = new File(uploadItemList.get(i).getMediaFilePath());
            // The key is PARAM_FILE_HEAGER plus the index, but buildMultipartEntity names every
            // file part "files", so this key never reaches the request.
            imageParams.put(Constants.PARAM_FILE_HEAGER + i, imageFIle);

            /* 노티피케이션 빌드 생성 */
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // The title counts up with i+1 and each pass replaces the notification under the same
            // id, ending with the item count, e.g. 3 for three items; the indeterminate bar stays
            // until completion or cancellation replaces it.
            builder.setContentTitle((i+1) + "개 이미지를 업로드합니다.");
            builder.setProgress(0,0,true);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            builder.setSmallIcon(R.drawable.ic_launcher);


            Intent intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("isReload",isInMainPage);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 257, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            noti.notify(NOTIFY_INDEX, builder.build());


            /*  Start a request to image-upload */
            queue.add(new MultipartRequest(uploadUrl, responseListener, new Response.ErrorListener() {
                // Any failed upload, for an Activity context, removes the dialog and cancels every
                // queued request, including the other items of this batch.
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (context instanceof Activity){
                        Activity activity = (Activity) context;
                        activity.removeDialog(PROGRESS_DIALOG_UPLOAD);
                        cancelAllRequestInQueue(context);
                    }
                }
            }, paramMap, imageParams));
        }

        // Starts dispatching; on the first call this releases every request queued while the queue
        // was stopped.
        queue.start();
    }

    /**
     * Shared by all calls and never reset, so later batches reuse it and a cancel affects requests
     * of every batch.
     */
    private static RequestQueue queue;


    /**
     * Volley stack that sends MultipartRequest through an Apache HTTP client and hands any other
     * request to HurlStack.
     */
    public static class MultiPartStack extends HurlStack {
        private static final String HEADER_CONTENT_TYPE = "Content-Type";

        @Override
        public HttpResponse performRequest(final Request<?> request,
                                           final Map<String, String> additionalHeaders)
                throws AuthFailureError, IOException {
            if (!(request instanceof MultipartRequest)) {
                //non-multipart requests use the default stack
                return super.performRequest(request, additionalHeaders);
            }

            CookieManager cookieManager = CookieManager.getInstance();
            Uri uri = Uri.parse(request.getUrl());
            String schemeDomain = uri.getScheme() + "://" + uri.getHost();
            String cookie = cookieManager.getCookie(schemeDomain);
            // 여기서 cookieValue를 얻습니다.


            final HttpPost httpPost = new HttpPost(request.getUrl());
            // The Content-Type comes from the entity and includes its generated boundary, so the
            // header matches the body.
            httpPost.addHeader(HEADER_CONTENT_TYPE, request.getBodyContentType());
            httpPost.addHeader("X-Requested-With", "XMLHttpRequest");
            httpPost.addHeader("Cookie", cookie);
            setMultiPartBody(httpPost, request);

            // Request headers are applied after the additional ones and setHeader replaces
            // same-named values, so a request header wins over both an additional header and the
            // headers set above.
            addHeaders(httpPost, additionalHeaders);
            addHeaders(httpPost, request.getHeaders());

            final HttpParams httpParams = httpPost.getParams();

            // 30000 ms each for connecting and for waiting on data.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", new PlainSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // A new connection manager and client are built for every request, with plain http on
            // port 80 and https on port 443.
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(ccm, httpParams);

            return httpClient.execute(httpPost);
        }

        private void addHeaders(HttpUriRequest httpRequest, Map<String, String> headers) {
            for (String key : headers.keySet()) {
                httpRequest.setHeader(key, headers.get(key));
            }
        }

        /**
         * Copies the request's prebuilt entity into the POST; a non-multipart request gets no body
         * here.
         */
        private static void setMultiPartBody(HttpEntityEnclosingRequestBase httpRequest, Request<?> request) throws AuthFailureError {
            if (request instanceof MultipartRequest) {
                MultipartRequest simpleMultipartRequest = (MultipartRequest) request;
                httpRequest.setEntity(simpleMultipartRequest.getEntity());
            }
        }
    }

    /**
     * POST request whose body is built once at construction from string parts and file parts, and
     * whose reply is delivered as a UTF-8 string.
     */
    public static class MultipartRequest extends Request<String> {


        /**
         * response listener
         */
        private final Response.Listener<String> mListener;

        /**
         * Map to store parameters
         */
        private final Map<String, String> mStringParts;

        /**
         * Map to store file field parameters
         */
        private final Map<String, File> mFileParts;

        /**
         * Browser-compatible mode with a UTF-8 charset; passing null leaves the boundary for the
         * entity to generate.
         */
        private MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));

        public MultipartRequest(String url, Response.Listener<String> listener,
                                Response.ErrorListener errorListener, Map<String, String> sParts, Map<String, File> fileParts) {
            super(Method.POST, url, errorListener);

            mListener = listener;
            mStringParts = sParts;
            mFileParts = fileParts;
            // The maps are read only here, so the body is fixed once the constructor returns.
            buildMultipartEntity();
        }


        private void buildMultipartEntity() {
            // String parts come first, in map order; a value that fails to encode is logged and
            // skipped.
            for (Map.Entry<String, String> entry : mStringParts.entrySet()) {
                try {
                    entity.addPart(entry.getKey(), new StringBody(entry.getValue()));
                } catch (UnsupportedEncodingException e) {
                    VolleyLog.e("UnsupportedEncodingException");
                }
            }
            for (Map.Entry<String, File> entry : mFileParts.entrySet()) {
                File uploadFile = entry.getValue();
                Uri uri = Uri.fromFile(uploadFile);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeType = "image/jpeg";
                try {
                    // The MIME type comes from the file URI's extension, e.g. photo.png gives
                    // image/png; a missing or unknown extension, or a lookup that throws, falls
                    // back to image/jpeg.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    mimeType = mime.getMimeTypeFromExtension(extension);
                }catch (Exception e){
                    mimeType = "image/jpeg";
                }
                if(mimeType == null || TextUtils.isEmpty(mimeType)){
                    mimeType = "image/jpeg";
                }
                FileBody fileBody = new FileBody(uploadFile,mimeType);
                // Every file goes under the same field name "files" whatever its map key, so the
                // server sees one repeated field.
                entity.addPart("files", fileBody);
            }
        }

        @Override
        public String getBodyContentType() {
            // Returns the full multipart/form-data value with boundary, which MultiPartStack sends
            // as Content-Type.
            return entity.getContentType().getValue();
        }

        public MultipartEntity getEntity() {
            return entity;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            String parsed;
            try {
                // Decodes the body as UTF-8 regardless of the response charset, falling back to an
                // empty string.
                parsed = new String(response.data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                parsed = "";
            }
            return Response.success(parsed, getCacheEntry());
        }

        @Override
        protected void deliverResponse(String response) {
            // Runs the per-item listener built in requestImageUpload, which tags the reply with
            // its index and merges the replies.
            mListener.onResponse(response);

        }
    }

    /**
     * Does nothing until the first upload has created the queue.
     */
    public static void cancelAllRequestInQueue(Context context) {
        if (queue == null)
            return;
        // Posts a cancellation notice under the same id, replacing any progress or completion
        // notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle("업로드가 취소되었습니다");
        builder.setProgress(0, 0, false);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setAutoCancel(true);

        Intent completeIntent = new Intent(context, MainActivity.class);
        completeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingCompleteIntent = PendingIntent.getActivity(context, 257, completeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingCompleteIntent);
        NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        noti.notify(NOTIFY_INDEX, builder.build());
        // The filter accepts every request, so all pending uploads in the shared queue are
        // cancelled, and Volley delivers no response or error for them.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
}
