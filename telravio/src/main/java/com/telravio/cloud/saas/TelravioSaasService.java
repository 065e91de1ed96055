/*
 * Client for a JSON-over-HTTPS web service that keeps a session cookie. call and the metadata and
 * token getters log in lazily when no cookie is held, then go through callInternal, which opens
 * the connection, adds the client header and cookie, optionally POSTs a JSON body, and reads the
 * response with a handler whose getValue gives the result. checkSuccessResponse and checkResult
 * turn error payloads into TelravioSaasServiceException. close wipes the stored credentials and
 * logs out if a cookie is held; all calls on an instance share that session state.
 */
package com.telravio.cloud.saas;

import com.telravio.HandlerException;
import com.telravio.URLInputstreamHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.IJSONStructure;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelravioSaasService implements Closeable {
    /**
     * Sent with the value "true" on every request through setAntixss, login and logout included.
     */
    private static final String CLIENT_HEADER_NAME = "X-TELRAVIO-NATIVE-CLIENT";
    private final Logger log;
    private final String urlStr;
    private String customerId;
    private String username;
    /**
     * Holds this object's own copy, overwritten with spaces in close.
     */
    private char[] password;
    /**
     * Null means not logged in and triggers login on the next call; login can leave an empty
     * string when no cookies come back, which still counts as logged in.
     */
    private String cookie;


    /**
     * Only text starting with '[' and ending with ']' becomes a JSONArray; anything else,
     * including text with leading whitespace, is parsed as a JSONObject.
     */
    protected static IJSONStructure toJSONStructure(String json) throws JSONException {
        if (json.startsWith("[") && json.endsWith("]")) {
            return new JSONArray(json);
        } else {
            return new JSONObject(json);
        }
    }

    static class URLInputstreamHandlerJson extends URLInputstreamHandler.AbstractURLInputstreamHandler<IJSONStructure> {
        /**
         * When true, handle refuses any response whose media type isn't application/json; every
         * use in this file goes through the one-argument constructor, so it is false there.
         */
        private boolean contentTypeEnforced;
        private IJSONStructure value;

        public URLInputstreamHandlerJson(Logger log, boolean contentTypeEnforced) {
            super(log);
            this.contentTypeEnforced = contentTypeEnforced;
        }

        public URLInputstreamHandlerJson(Logger log) {
            this(log, false);
        }

        @Override
        public void handle(URLConnection connection) throws IOException, HandlerException {
            // No content type reads as an empty one, which only enforcement refuses.
            String contentType = connection.getContentType();
            if (contentType == null) {
                contentType = "";
            }

            //get rid of "charset=UTF-8"
            int sep = contentType.indexOf(';');
            // For "application/json; charset=UTF-8" sep is 16 and the result is
            // "application/json"; a ';' at index 0 is left in place.
            if (sep > 0) {
                contentType = contentType.substring(0, sep);
            }
            contentType = contentType.trim();

            // The check runs before super.handle asks for the input stream, so a refused body is
            // never read.
            if (contentTypeEnforced && !"application/json".equalsIgnoreCase(contentType)) {
                throw new HandlerException("The content type is not application/json. It is " + contentType);
            }

            super.handle(connection);
        }

        @Override
        protected void saveBytes(byte[] bytes) throws HandlerException {
            try {
                // JSON syntax errors are wrapped as HandlerException so they reach callers of
                // callInternal as TelravioSaasException.
                value = toJSONStructure(new String(bytes, UTF8));
            } catch (JSONException e) {
                throw new HandlerException(e);
            }
        }

        @Override
        public IJSONStructure getValue() {
            if (value == null) {
                throw new IllegalStateException("Must call handle(String) or handle(URL) first");
            }
            return value;
        }
    }

    //Keeps the content type, because something like getSSOToken may return multiple types
    static class URLInputstreamHandlerStringWithContentType extends com.telravio.URLInputstreamHandler.URLInputstreamHandlerString {
        private String contentType;

        public URLInputstreamHandlerStringWithContentType(Logger log) {
            super(log);
        }

        @Override
        public void handle(URLConnection connection) throws IOException {
            // Recorded before the body is read so getContentType works after handle; a missing
            // header becomes "", which checkResult treats as not JSON.
            contentType = connection.getContentType();
            if (contentType == null) {
                contentType = "";
            }
            super.handle(connection);
        }

        public String getContentType() {
            // Null only before the first handle call, because handle replaces a missing type with
            // "".
            if (contentType == null) {
                throw new IllegalStateException("must call handle(URL) first");
            }
            return contentType;
        }
    }

    /**
     * Construct Telravio Saas Service.
     */
    public TelravioSaasService(String url, String customerId, String username,
                               char[] password) {
        if (!url.toLowerCase().startsWith("https://")) {
            throw new IllegalArgumentException("The url must start with https");
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }

        log = LoggerFactory.getLogger(TelravioSaasService.class);
        this.urlStr = url;
        this.customerId = customerId;
        this.username = username;
        // Cloned so close can blank this copy without touching the caller's array, and later
        // changes to that array don't alter the stored password.
        this.password = password.clone();
    }

    private void setAntixss(URLConnection connection) {
        connection.setRequestProperty(CLIENT_HEADER_NAME, "true");
    }

    /**
     * POST form: the JSON body is written as UTF-8 and its stream closed before handler.handle
     * reads the response.
     */
    private <_RETURN_TYPE> _RETURN_TYPE callInternal(URL url, IJSONStructure jsonRequest,
                                                     URLInputstreamHandler.AbstractURLInputstreamHandler<_RETURN_TYPE> handler) throws IOException, TelravioSaasException {

        log.trace("connecting to " + url);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoOutput(true);
        setAntixss(urlConnection);
        urlConnection.setRequestProperty("Content-Type", "application/json");
        // Once login has set a cookie, it goes out on every request.
        if (cookie != null) {
            urlConnection.setRequestProperty("Cookie", cookie);
        }
        urlConnection.setRequestMethod("POST");
        OutputStream os = urlConnection.getOutputStream();
        try {
            os.write(jsonRequest.toString().getBytes("UTF-8"));
            os.flush();
        } finally {
            os.close();
        }

        try {
            // A content-type refusal or unparsable JSON arrives as HandlerException and is
            // rewrapped, so callers see only IOException or TelravioSaasException.
            handler.handle(urlConnection);
        } catch (HandlerException e) {
            throw new TelravioSaasException(e);
        }

        _RETURN_TYPE value = handler.getValue();

        // logDetail asks for the response code and every header, so it is only built when trace
        // logging is on.
        if (log.isTraceEnabled()) {
            log.trace(logDetail(urlConnection, value));
        }

        return value;
    }

    /**
     * GET form: with no body and no setRequestMethod, HttpURLConnection uses its default GET;
     * otherwise it matches the POST overload.
     */
    private <_RETURN_TYPE> _RETURN_TYPE callInternal(
            URL url,
            URLInputstreamHandler.AbstractURLInputstreamHandler<_RETURN_TYPE> handler) throws IOException, TelravioSaasException {
        log.trace("connecting to " + url);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        setAntixss(urlConnection);
        if (cookie != null) {
            urlConnection.setRequestProperty("Cookie", cookie);
        }

        try {
            handler.handle(urlConnection);
        } catch (HandlerException e) {
            throw new TelravioSaasException(e);
        }

        _RETURN_TYPE value = handler.getValue();

        if (log.isTraceEnabled()) {
            log.trace(logDetail(urlConnection, value));
        }

        return value;
    }


    /**
     * Reads the response code and headers, so it can throw IOException; the content is the
     * handler's value printed with toString.
     */
    private String logDetail(HttpURLConnection urlConnection, Object content) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("URL = " + urlConnection.getURL() + "\n");
        sb.append("Response code = " + urlConnection.getResponseCode() + "\n");
        for (Map.Entry<String, List<String>> e : urlConnection.getHeaderFields().entrySet()) {
            sb.append("  " + e.getKey() + " = " + e.getValue() + "\n");
        }
        sb.append("Content = " + content + "\n");
        return sb.toString();
    }

    protected void checkSuccessResponse(IJSONStructure output) throws TelravioSaasException {
        // A JSONArray or any other non-object response becomes a plain TelravioSaasException
        // carrying its text.
        if (!(output instanceof JSONObject)) {
            throw new TelravioSaasException(output.toString());
        }
        JSONObject jsonResponse = (JSONObject) output;
        // optBoolean gives false for a missing "success" key, so such a response counts as a
        // failure.
        boolean isSuccess = jsonResponse.optBoolean("success");
        if (!isSuccess) {
            throw new TelravioSaasServiceException(jsonResponse);
        }
    }

    /**
     * Sends the stored credentials and keeps every Set-Cookie value, joined with "; ", as the
     * session cookie for later calls. A response that sets no cookies leaves an empty one.
     */
    protected void login() throws IOException, TelravioSaasException {
        URL url = new URL(urlStr + "security/Login");
        log.trace("connecting to " + url);
        // Built inline rather than through callInternal because the connection is still needed
        // after the body is read, to collect Set-Cookie headers; no Cookie header is sent.
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoOutput(true);
        setAntixss(urlConnection);
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestMethod("POST");
        JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("systemID", customerId);
            jsonRequest.put("user", username);
            // The char[] password becomes a String here to go into the JSON body.
            jsonRequest.put("password", String.valueOf(password));
            jsonRequest.put("persist", true);
        } catch (JSONException e) {
            throw new TelravioSaasException(e);
        }
        OutputStream os = urlConnection.getOutputStream();
        try {
            os.write(jsonRequest.toString().getBytes("UTF-8"));
            os.flush();
        } finally {
            os.close();
        }

        URLInputstreamHandlerJson handler = new URLInputstreamHandlerJson(log);
        try {
            handler.handle(urlConnection);
        } catch (HandlerException e) {
            throw new TelravioSaasException(e);
        }

        IJSONStructure output = handler.getValue();
        // Cookies are read only after a successful response; a failure throws and leaves cookie
        // unchanged.
        checkSuccessResponse(output);

        // With no Set-Cookie header the loop is skipped and cookie becomes "", which still counts
        // as logged in.
        List<String> cookieHeaders = urlConnection.getHeaderFields().get("Set-Cookie");
        if (cookieHeaders == null) {
            cookieHeaders = Collections.emptyList();
        }
        StringBuilder cookieString = new StringBuilder();
        for (String cookieHeader : cookieHeaders) {
            // One header can carry several cookies; each is rendered with HttpCookie.toString and
            // joined to the rest with "; ".
            List<HttpCookie> cookies = HttpCookie.parse(cookieHeader);
            for (HttpCookie cookie : cookies) {
                if (cookieString.length() > 0) {
                    cookieString.append("; ");
                }
                cookieString.append(cookie.toString());
            }
        }
        this.cookie = cookieString.toString();
    }

    /**
     * Posts an empty JSON object with the session cookie; cookie is cleared only when the server
     * reports success.
     */
    private void logout() throws IOException, TelravioSaasException {
        URL url = new URL(urlStr + "security/Logout");
        JSONObject jsonRequest = new JSONObject(); //Empty JSONObject

        URLInputstreamHandlerJson handler = new URLInputstreamHandlerJson(log);
        IJSONStructure output = callInternal(url, jsonRequest, handler);
        checkSuccessResponse(output);

        this.cookie = null;
    }

    /**
     * Request to almost any end point.
     */
    public String call(String urlPath) throws IOException, TelravioSaasException {
        // Logs in on first use; afterwards the stored cookie is reused.
        if (cookie == null) {
            login();
        }
        // Returns the raw UTF-8 body; unlike login and logout, no success check is applied.
        URLInputstreamHandler.URLInputstreamHandlerString handler = new URLInputstreamHandler.URLInputstreamHandlerString(log);
        return callInternal(new URL(urlStr + urlPath), handler);
    }

    /**
     * Request to almost any end point.
     */
    public String call(String urlPath, IJSONStructure data) throws IOException, TelravioSaasException {
        // Same as the GET form, but POSTs data as the JSON body.
        if (cookie == null) {
            login();
        }

        URLInputstreamHandler.URLInputstreamHandlerString handler = new URLInputstreamHandler.URLInputstreamHandlerString(log);
        return callInternal(new URL(urlStr + urlPath), data, handler);
    }

    @Override
    public void close() throws IOException {
        // Credentials are cleared first, so they are gone even if logout then fails with an
        // IOException, which is passed on.
        customerId = null;
        username = null;
        if (password != null) {
            Arrays.fill(password, ' ');
            password = null;
        }

        // Logout runs only for an active session; a service-side failure is logged rather than
        // thrown and leaves cookie set.
        if (cookie != null) {
            try {
                logout();
            } catch (TelravioSaasException e) {
                log.warn("Failed to log out", e);
            }
        }
    }

    /**
     * Any response whose media type is application/json is treated as an error payload and always
     * throws; any other type, "" included, passes.
     */
    private void checkResult(String contentType, String content) throws TelravioSaasException {
        //get rid of "charset=UTF-8"
        int sep = contentType.indexOf(';');
        if (sep > 0) {
            contentType = contentType.substring(0, sep);
        }
        contentType = contentType.trim();

        //If there is an error
        if ("application/json".equalsIgnoreCase(contentType)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(content);
            } catch (JSONException e) {
                throw new TelravioSaasException(e);
            }
            // A JSON error body becomes TelravioSaasServiceException; a body that isn't a JSON
            // object becomes TelravioSaasException instead.
            throw new TelravioSaasServiceException(jsonObject);
        }
    }

    /**
     * loginRequire lets a call skip login; both callers here pass true.
     */
    private String getStringErrorJson(String urlPath, boolean loginRequire) throws IOException, TelravioSaasException {
        if (loginRequire && cookie == null) {
            login();
        }

        URLInputstreamHandlerStringWithContentType handler = new URLInputstreamHandlerStringWithContentType(log);
        URL url = new URL(urlStr + urlPath);
        String value = callInternal(url, handler);
        // The content type comes from the same handler after callInternal, so the check applies to
        // the response just read.
        checkResult(handler.getContentType(), value);
        return value;
    }

    /**
     * Get metadata of an application
     *
     * @param appKey String identifying the appKey of an application
     * @return String the SAML metadata(XML) of application
     */
    public String getSAMLMetadataForApp(String appKey) throws IOException, TelravioSaasException {
        // URL-encoded as UTF-8 so spaces or '&' can't break the query string; for example "a b&c"
        // becomes "a+b%26c".
        appKey = URLEncoder.encode(appKey, "UTF-8");
        return getStringErrorJson("SaaSManage/DownloadSAMLMetadataForApp?appKey=" + appKey, true);
    }

    /**
     * Create a new SSO token
     *
     * @param appKey String identifying the appKey of an application
     * @return the SSO Token for application
     */
    public String getSSOToken(String appKey) throws IOException, TelravioSaasException {
        appKey = URLEncoder.encode(appKey, "UTF-8");
        // The endpoint may answer with plain text or JSON; getStringErrorJson turns a JSON answer
        // into an exception.
        return getStringErrorJson("uprest/getSSOToken?appkey=" + appKey, true);
    }
}
