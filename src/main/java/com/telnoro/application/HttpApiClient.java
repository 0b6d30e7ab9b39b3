package com.telnoro.application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's API: each call posts its JSON body to ApiEndpoint's base URL plus the path, with the
 * token as a bearer credential, and returns the reply as a JSONObject. A reply whose errorCode
 * ErrorMessages knows becomes an exception with that text; any other failure throws with no
 * message, so callers show their own fallback text.
 */
final class HttpApiClient implements LibraryCleanupWorker.ApiClient {
    @Override
    public Object post(String path, String token, JSONObject body) {
        try {
            URL url = new URL(ApiEndpoint.getBaseUrl() + path);
            // The check runs before connecting, so the token is never sent to a base URL that
            // fails isTrustedUrl.
            if (!ApiEndpoint.isTrustedUrl(url)) throw new SecurityException("Untrusted API origin");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(20_000);
                // Redirects are not followed, so the bearer token goes only to the checked origin.
                // A 3xx reply is read as an ordinary body.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Sets a Content-Length instead of chunking. It must be the UTF-8 byte count, not
                // the string length.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
                // Error replies are read too, so their errorCode can become a message.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // in may be null for an error with no body. The reply stays empty and then fails
                // to parse.
                for (int read; in != null && (read = in.read(buffer)) >= 0; ) reply.write(buffer, 0, read);
                JSONObject json = new JSONObject(reply.toString("UTF-8"));
                String message = ErrorMessages.translate(json.optString("errorCode", null));
                if (message != null) throw new IllegalStateException(message);
                return json;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException error) {
            // No message, so the caller shows its own fallback text.
            throw new IllegalStateException(null, error);
        }
    }
}
