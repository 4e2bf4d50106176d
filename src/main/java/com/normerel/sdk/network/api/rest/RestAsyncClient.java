/*
 * Runs one JSON-over-HTTPS call off the main thread and reports the outcome to the owning Request.
 * performRequest opens the connection, with prepareConnection applying headers and noting whether
 * to gzip. It then checks the server key pin (validateHost, validatePinning, trustedChain), writes
 * the body with setParameters, reads the reply, and either parses it into a responseClass instance
 * or fills errorString. statusCode and errorString are written on the worker thread and read in
 * onPostExecute, which calls request.onResponse or request.onFailure on the main thread.
 */
package com.normerel.sdk.network.api.rest;

import android.net.http.X509TrustManagerExtensions;
import android.os.AsyncTask;
import androidx.annotation.NonNull;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RestAsyncClient extends AsyncTask<String, Integer, Object> {
    private String url;
    private Request request;
    private Object parameters;
    private Map<String,String> headers;
    private String method;
    private Class responseClass;
    /**
     * Stays 0 until getResponseCode succeeds, so 0 means no HTTP status was received; it is
     * reported as a connection timeout.
     */
    private int statusCode;
    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private final int REQUEST_TIMEOUT = 5000;
    /**
     * Becomes true when the caller's headers include Content-Encoding: gzip, with both key and
     * value compared ignoring case; setParameters then compresses the body.
     */
    private Boolean shouldZip = false;
    /**
     * Message handed to request.onFailure; performRequest fills it from the server body, and
     * makeErrorString may replace it in onPostExecute.
     */
    private String errorString = null;

    RestAsyncClient(Request request, String url, String method, Object params, Map<String, String> headers, Class responseClass)
    {
        this.request = request;
        this.parameters = params;
        this.headers = headers;
        this.url = url;
        this.method = method;
        this.responseClass = responseClass;
    }


    //region request preparing
    private JSONObject getJSON(Map map)
    {
        return new JSONObject(map);
    }

    /**
     * An ArrayList of Maps becomes a JSONArray of objects, a single Map becomes one JSONObject,
     * and any other type gives null.
     */
    private Object getJsonObjectFromMap(Object params)
    {
        Object json = null;
        if(params instanceof ArrayList)
        {
            JSONArray jsonArray = new JSONArray();
            for(Map map : (ArrayList<Map>)params)
                jsonArray.put(getJSON(map));

            json = jsonArray;
        }
        else if(params instanceof Map)
            json = getJSON((Map) params);

        return json;
    }

    /**
     * Returns the whole input as one gzip stream, or null if writing fails. Closing before
     * toByteArray writes the gzip trailer; the second close in finally has no effect once the
     * stream is closed.
     */
    private static byte[] gzip(byte[] input){
        GZIPOutputStream gos = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            gos  = new GZIPOutputStream(os);
            gos.write(input);
            gos.flush();
            gos.close();
            return os.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                if(gos != null)
                    gos.close();
            } catch (Exception e) {}
        }
    }
    //endRegion

    //region Request performing
    @Override
    protected Object doInBackground(String... strings) {
        // The varargs are ignored; the URL given to the constructor is used.
        return performRequest(url);
    }

    /**
     * performRequest may already have set errorString. For 500, 403 and 0 that message is kept, but
     * 504 and unlisted codes overwrite it.
     */
    @Override
    protected void onPostExecute(Object response)
    {
        // A null result is the only failure signal, whatever statusCode holds.
        if (response == null) {
            makeErrorString();
            request.onFailure(errorString, statusCode);
        } else {
            request.onResponse(response);
        }
    }

    /**
     * Returns the parsed response, or null with errorString set. For example, a 400 reply with
     * body {'error':'bad code'} leaves errorString as bad code. A 404 reply skips the error
     * branch, so its body, parsed or empty, is delivered through onResponse.
     */
    private Object performRequest(String url){
        String responseStr = null;
        JSONObject responseJsonObject = new JSONObject();
        HttpsURLConnection urlConnection = null;
        try {
            urlConnection = prepareConnection(url);
            // The TLS handshake happens here, so the server certificates that validateHost
            // inspects exist only after this call.
            urlConnection.connect();
            try {
                validateHost(urlConnection);
                setParameters(urlConnection, parameters);
                this.statusCode = urlConnection.getResponseCode();
            } catch (SSLException e) {
                // Failures in pinning or chain checks, and SSL errors while sending or reading the
                // status, become 403 with this text. If no error stream replaces it, the text
                // fails JSON parsing and reaches errorString through the 403 branch, where
                // makeErrorString keeps it.
                this.statusCode = 403;
                responseStr = "SSL Certificate validation error";
            }

            boolean isSuccessfulResponse = (this.statusCode == HttpsURLConnection.HTTP_OK);
            if(isSuccessfulResponse){
                responseStr = readResponseStream(urlConnection.getInputStream());
            } else {
                // Non-200 bodies come from the error stream, which can be null; responseStr is
                // then left unchanged.
                InputStream errorStream = urlConnection.getErrorStream();
                if(errorStream != null){
                    responseStr = readResponseStream(errorStream);
                }
            }
            urlConnection.disconnect();
            try {
                // A body of exactly true is skipped, so the response class receives an empty
                // JSONObject; a body that fails to parse also leaves it empty.
                if(responseStr != null && !"true".equals(responseStr))
                    responseJsonObject = new JSONObject(responseStr);
            } catch (JSONException exception){
                if(!isSuccessfulResponse) exception.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure after a 200 status returns null at once, so makeErrorString falls to
            // its default message. Other codes continue below with whatever was read.
            if (this.statusCode == HttpsURLConnection.HTTP_OK) return null;
        } finally {
            if(urlConnection != null) urlConnection.disconnect();
        }

        // Error text comes from the JSON error key, else the message key, else the raw body, which
        // can be null.
        if(this.statusCode == 400 || this.statusCode == 500 || this.statusCode ==403) {
            try {
                if(responseJsonObject.has("error"))
                    this.errorString = responseJsonObject.getString("error");
                else if(responseJsonObject.has("message"))
                    this.errorString = responseJsonObject.getString("message");
                else
                    this.errorString = responseStr;
            } catch (JSONException exception) {
                exception.printStackTrace();
                makeErrorString(exception.getMessage());
            }

        } else {
            // No status was obtained, for example because connect threw.
            if(this.statusCode == 0) {
                this.errorString = "Connection timeout";
                return null;
            }
            try {
                // responseClass must extend Response and have an accessible no-argument
                // constructor. An instantiation failure returns null with the exception message as
                // errorString.
                return ((Response)responseClass.newInstance()).parse(responseJsonObject);
            } catch (InstantiationException | IllegalAccessException exception) {
                exception.printStackTrace();
                makeErrorString(exception.getMessage());
            }
        }
        return null;
    }

    @NonNull
    private HttpsURLConnection prepareConnection(String requestUrl) throws IOException {
        HttpsURLConnection urlConnection;
        // A process-wide system property that turns off HTTP keep-alive, so connections are not
        // reused.
        System.setProperty("http.keepAlive", "false");
        URL url = new URL(requestUrl);
        urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // Zero requests the default chunk size, so the body is streamed without a Content-Length
        // header.
        urlConnection.setChunkedStreamingMode(0);
        urlConnection.setRequestMethod(method);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(!"GET".equals(method));
        urlConnection.setConnectTimeout(REQUEST_TIMEOUT);
        urlConnection.setReadTimeout(REQUEST_TIMEOUT);

        // Headers must be set here, before setParameters runs in performRequest. setHeaders sets
        // shouldZip, and getOutputStream in setParameters locks the request properties.
        setHeaders(urlConnection, headers);
        return urlConnection;
    }

    private String readResponseStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Decodes with the platform default charset and joins lines with their line breaks
        // removed.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }

    private void setHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if(headers != null && headers.size() > 0) {
            Set<String> headersSet =  headers.keySet();
            for(String key : headersSet){
                connection.setRequestProperty(key, headers.get(key));
                // The header itself is still sent; this only records that the body must be
                // compressed to match it.
                if(key.equalsIgnoreCase("content-encoding")){
                    String value = headers.get(key);
                    if(value != null && value.equalsIgnoreCase("gzip")){
                        shouldZip = true;
                    }
                }
            }
        }
    }

    private void setParameters(HttpURLConnection connection, Object parameters) {
        if(parameters != null) {
            try {
                Object json = getJsonObjectFromMap(parameters);
                // I/O errors while writing are printed and swallowed; performRequest still goes on
                // to getResponseCode.
                OutputStream os = connection.getOutputStream();
                if(shouldZip)
                    os.write(gzip(json.toString().getBytes("UTF-8")));
                else
                    os.write(json.toString().getBytes("UTF-8"));

                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private List<X509Certificate> trustedChain(X509TrustManagerExtensions trustManagerExt, HttpsURLConnection connection) throws SSLException {
        Certificate[] serverCerts = connection.getServerCertificates();
        // checkServerTrusted needs an X509Certificate array, so every server certificate must be
        // an X509Certificate.
        X509Certificate[] untrustedCerts = Arrays.copyOf(serverCerts, serverCerts.length, X509Certificate[].class);
        String host = connection.getURL().getHost();
        try {
            // Validates against the system trust store for this host name with RSA as the auth
            // type and returns the chain it built. A CertificateException is rethrown as
            // SSLException, so performRequest maps it to 403.
            return trustManagerExt.checkServerTrusted(untrustedCerts, "RSA", host);
        } catch (CertificateException e) {
            throw new SSLException(e);
        }
    }

    private void validateHost(HttpsURLConnection connection) throws SSLException {
        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initializes the factory with the platform's default trusted CAs.
            tmf.init((KeyStore) null);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }
        X509TrustManager x509TrustManager = null;
        for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof  X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        X509TrustManagerExtensions x509TrustManagerExtensions = new X509TrustManagerExtensions(x509TrustManager);
        // Holds exactly one accepted pin: a Base64 SHA-256 hash of a certificate's encoded public
        // key, matched by validatePinning.
        Set<String> pins = new HashSet<>();
        pins.add("acJV/gQaQuNBfIYadoYVXLyoN4P/kFsoemezschf+E0=");
        validatePinning(x509TrustManagerExtensions, connection, pins);
    }

    private void validatePinning(X509TrustManagerExtensions trustManagerExt, HttpsURLConnection connection, Set<String> pins) throws SSLException {
        boolean foundPin = false;
        StringBuilder stringBuilder = new StringBuilder();
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            List<X509Certificate> chain = trustedChain(trustManagerExt, connection);
            // Certificates are checked in chain order, and the first match ends the loop. Each
            // certificate checked up to that point is logged for the failure message.
            for (X509Certificate cert : chain) {
                byte[] publicKey = cert.getPublicKey().getEncoded();
                md.update(publicKey, 0, publicKey.length);
                // digest also resets md, so each pin covers only this certificate's key.
                String pin = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                stringBuilder.append("    sha256/").append(pin).append(" : ").append(cert.toString()).append("\n");
                if (pins.contains(pin)) {
                    foundPin = true;
                    break;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }
        if (!foundPin) {
            // SSLPeerUnverifiedException is an SSLException, so performRequest turns this into
            // status 403.
            throw new SSLPeerUnverifiedException("Certificate pinning failure\n  Peer certificate chain:\n" + stringBuilder);
        }
    }
    //endregion

    //region Error string making
    private void makeErrorString(String reason){

        // A non-null reason always replaces any message already set.
        if(reason != null){

            errorString = reason;

        } else {

            // For 400, errorString stays as performRequest set it, possibly null. A read failure
            // after a 200 lands in default and reports Service unavailable.
            switch (statusCode) {

                case 500:

                    if (errorString == null || errorString.isEmpty())
                        errorString = "Internal server error";

                    break;

                case 403:

                    if (errorString == null || errorString.isEmpty())
                        errorString = "Login or password incorrect.";

                    break;

                case 400:

                    break;

                case 0:

                    if (errorString == null || errorString.isEmpty())
                        errorString = "Connection timeout";

                    break;

                case 504:

                    errorString = "Network timeout.";

                    break;

                default:

                    errorString = "Service unavailable.";
                    break;

            }
        }
    }

    private void makeErrorString(){
        makeErrorString(null);
    }
    //endregion
}
