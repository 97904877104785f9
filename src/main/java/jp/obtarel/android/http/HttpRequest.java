package jp.obtarel.android.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request for HttpClient: a method, a path relative to the client's base URL, a string body
 * and headers.
 */
public class HttpRequest
{
    private String method = "GET";
    private String path = "";
    private String body;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    /** Sets the header, replacing an earlier value of the same name; a null value removes it. */
    public void setHeader(String name, String value)
    {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }
}
