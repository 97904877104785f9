package jp.obtarel.android.http.util;

import java.io.IOException;

/**
 * A response whose HTTP status is not 2xx. Handed to ResponseHandler.onFailure with the status.
 */
public class HttpResponseException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public HttpResponseException(int statusCode, String message)
    {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
