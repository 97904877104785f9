package jp.obtarel.android.http;

/**
 * The outcome of one HttpClient.send: exactly one of the two methods is called, on a background
 * thread. content is the response body, or null when there is none.
 */
public abstract class ResponseHandler
{
    /** The server answered with a 2xx status. */
    public abstract void onSuccess(String content);

    /**
     * The request failed: an HttpResponseException carrying the status for a non-2xx answer, any
     * other throwable for a network error.
     */
    public abstract void onFailure(Throwable error, String content);
}
