/*
 * Checks Api.isRejected and ApiError: which JSON replies count as refusals, which message each
 * error carries with or without one from the server, and how thrown exceptions map to error kinds.
 */
package com.privevex.qruitend.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** How replies and failures become the errors screens show. */
@RunWith(RobolectricTestRunner.class)
public class ApiErrorTest {

    @Test
    public void rejectionIsAnExplicitFlagOnly() throws Exception {
        // A reply is rejected when status is false, or when error is true even with status true;
        // an empty reply, or status true alone, is not.
        assertTrue(Api.isRejected(new JSONObject("{\"status\":false}")));
        assertTrue(Api.isRejected(new JSONObject("{\"status\":true,\"error\":true}")));
        assertFalse(Api.isRejected(new JSONObject("{}")));
        assertFalse(Api.isRejected(new JSONObject("{\"status\":true}")));
    }

    @Test
    public void rejectionsAndHttpErrorsPreferTheServersMessage() throws Exception {
        ApiError refused = ApiError.rejected(200, new JSONObject("{\"status\":false,\"message\":\" Taken \"}"));
        assertEquals(ApiError.Kind.REJECTED, refused.getKind());
        // The server's message is trimmed, and a blank one gives the generic refusal text.
        assertEquals("Taken", refused.getMessage());
        assertEquals("The server could not do that.",
                ApiError.rejected(200, new JSONObject("{\"status\":false,\"message\":\"  \"}")).getMessage());

        // An HTTP error takes the body's message when there is one. Without a body, a 404 gets the
        // general error text with its code, and a 503 gets the server-problem text.
        assertEquals("Gone", ApiError.http(404, new JSONObject("{\"message\":\"Gone\"}")).getMessage());
        assertEquals("The server answered with an error (404).", ApiError.http(404, null).getMessage());
        ApiError server = ApiError.http(503, null);
        assertEquals(ApiError.Kind.HTTP, server.getKind());
        assertEquals(503, server.getHttpCode());
        assertEquals("The server had a problem (503). Try again later.", server.getMessage());
    }

    @Test
    public void failuresAreSortedByKind() {
        assertEquals(ApiError.Kind.TIMEOUT, ApiError.fromThrowable(new SocketTimeoutException()).getKind());
        // An InterruptedIOException counts as a timeout only when its message is timeout; with
        // canceled it is unknown.
        assertEquals(ApiError.Kind.TIMEOUT, ApiError.fromThrowable(new InterruptedIOException("timeout")).getKind());
        assertEquals(ApiError.Kind.UNKNOWN, ApiError.fromThrowable(new InterruptedIOException("canceled")).getKind());
        // An unknown host and a refused connection are both no connection.
        assertEquals(ApiError.Kind.NO_CONNECTION, ApiError.fromThrowable(new UnknownHostException()).getKind());
        assertEquals(ApiError.Kind.NO_CONNECTION, ApiError.fromThrowable(new ConnectException()).getKind());
        // A body that couldn't be read as JSON is a bad response, carrying 200 as its HTTP code.
        ApiError bad = ApiError.fromThrowable(new JsonObjectConverterFactory.MalformedResponseException("x", null));
        assertEquals(ApiError.Kind.BAD_RESPONSE, bad.getKind());
        assertEquals(200, bad.getHttpCode());
    }
}
