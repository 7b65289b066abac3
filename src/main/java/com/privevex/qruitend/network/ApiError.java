package com.privevex.qruitend.network;

import com.privevex.qruitend.R;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONObject;

/**
 * A categorized network failure with a user-facing message, so screens can
 * react by kind.
 */
public final class ApiError {

    /**
     * Screens switch on the kind. Only HTTP, REJECTED and BAD_RESPONSE carry a nonzero httpCode.
     */
    public enum Kind {
        /** DNS/connect failure: offline, host unreachable (UnknownHost/Connect/NoRouteToHostException). */
        NO_CONNECTION,
        /** A connect/read/write timeout elapsed mid-request. */
        TIMEOUT,
        /** A non-2xx response: 4xx/5xx with whatever error body the server sent. */
        HTTP,
        /** A 2xx whose body is not a JSON object the app can use: empty, HTML, truncated. */
        BAD_RESPONSE,
        /** A 2xx JSON object that declares itself a failure via the "status"/"error" flags. */
        REJECTED,
        /** Anything else: TLS handshake/certificate failure, cancellation, converter mismatch. */
        UNKNOWN
    }

    private final Kind kind;
    private final int httpCode;
    private final String message;
    private final JSONObject body;
    private final Throwable cause;

    private ApiError(Kind kind, int httpCode, String message, JSONObject body, Throwable cause) {
        this.kind = kind;
        this.httpCode = httpCode;
        this.message = message;
        this.body = body;
        this.cause = cause;
    }

    /** A 2xx answer whose envelope declares failure — the server's message when it gave one. */
    static ApiError rejected(int code, JSONObject body) {
        // A whitespace-only message counts as missing. The code is the 2xx status the rejection
        // arrived with.
        String message = body.isNull("message") ? "" : body.optString("message").trim();
        if (message.isEmpty()) message = text(R.string.api_error_rejected);
        return new ApiError(Kind.REJECTED, code, message, body, null);
    }

    /** Prefers the server's own message when its error body carried one. */
    static ApiError http(int code, JSONObject body) {
        String message = body != null && !body.isNull("message") ? body.optString("message").trim() : "";
        if (message.isEmpty()) {
            // Example: a 503 without a message uses api_error_server and a 404 uses
            // api_error_http. The code is passed as the format argument.
            message = text(code >= 500 ? R.string.api_error_server : R.string.api_error_http, code);
        }
        return new ApiError(Kind.HTTP, code, message, body, null);
    }

    static ApiError fromThrowable(Throwable t) {
        if (t instanceof JsonObjectConverterFactory.MalformedResponseException) {
            // The code is recorded as 200 whatever 2xx status arrived, including a 204 with no
            // body.
            return new ApiError(Kind.BAD_RESPONSE, 200, text(R.string.api_error_bad_response), null, t);
        }
        // InterruptedIOException subsumes SocketTimeoutException and is how
        // OkHttp's timeout cancellation also surfaces.
        if (t instanceof SocketTimeoutException
                || (t instanceof InterruptedIOException && "timeout".equals(t.getMessage()))) {
            return new ApiError(Kind.TIMEOUT, 0, text(R.string.api_error_timeout), null, t);
        }
        if (t instanceof UnknownHostException
                || t instanceof ConnectException
                || t instanceof NoRouteToHostException) {
            // Only these three exception types count as offline. Any other, such as a TLS failure,
            // becomes UNKNOWN.
            return new ApiError(Kind.NO_CONNECTION, 0, text(R.string.api_error_no_connection), null, t);
        }
        return new ApiError(Kind.UNKNOWN, 0, text(R.string.api_error_unknown), null, t);
    }

    private static String text(int resId, Object... args) {
        // Requires ApiClient.init(), otherwise this throws IllegalStateException.
        return ApiClient.appContext().getString(resId, args);
    }

    public Kind getKind() { return kind; }

    public boolean isRejected() { return kind == Kind.REJECTED; }

    /** The HTTP status code, or 0 when no response arrived. */
    public int getHttpCode() { return httpCode; }

    /** The user-facing, already-localized message — what a toast should show. */
    public String getMessage() { return message; }

    /** The server's JSON body, when the response carried one. */
    public JSONObject getBody() { return body; }

    /** The underlying throwable, for logging. */
    public Throwable getCause() { return cause; }

    @Override
    public String toString() {
        // Example: "HTTP 404: <message>". The code is left out when it is 0, and the cause is
        // appended in parentheses.
        return kind + (httpCode != 0 ? " " + httpCode : "") + ": " + message
                + (cause != null ? " (" + cause + ")" : "");
    }
}
