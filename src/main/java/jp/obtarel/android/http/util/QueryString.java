/*
 * Builds and parses URL query strings. toQueryString percent-encodes a private copy of a key/value
 * map as UTF-8 and joins the pairs with "&". parseQuery takes a URI's raw, still-encoded query and
 * hands it to parseQueryInto, which splits on "&" and then "=" and decodes each part with the
 * caller's charset. The static parsing side never touches the instance map.
 */
package jp.obtarel.android.http.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class QueryString
{
    private ConcurrentHashMap<String, String> params;

    public QueryString(Map<String, String> params)
    {
        // The map is copied, so later changes to the caller's map are not seen; ConcurrentHashMap
        // rejects null keys and values, so such entries fail here.
        this.params = new ConcurrentHashMap<String, String>(params);
    }

    public String toQueryString() throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        
        // Pair order follows the hash map's iteration order, not the order of the source map.
        for (Map.Entry<String, String> param: params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
        
            result.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        
        return result.toString();
    }
    
    
    public static List<Pair<String, String>> parseQuery(URI uri, String enc)
    {
        // An absent or empty query yields the shared immutable empty list, so callers must not add
        // to the returned list.
        List<Pair<String, String>> params = Collections.emptyList();
        String query = uri.getRawQuery();
        if (query != null && query.length() > 0) {
            params = new ArrayList<Pair<String, String>>();
            parseQueryInto(params, new Scanner(query), enc);
        }
        return params;
    }
    
    public static void parseQueryInto(List<Pair<String, String>> params, Scanner scanner, String enc)
    {
        scanner.useDelimiter("&");
        
        while (scanner.hasNext()) {
            // split drops trailing empty strings: "a=" gives one part (value null), "=" gives zero
            // parts and throws, and "a=b=c" gives three parts and throws.
            String[] parts = scanner.next().split("=");
            if (parts.length == 0 || parts.length > 2)
                throw new IllegalArgumentException("bad parameter");
            
            String key = decode(parts[0], enc);
            String val = null;
            if (parts.length == 2)
                val = decode(parts[1], enc);
            params.add(new Pair<String, String>(key, val));
        }
    }
    
    private static String decode(String content, String enc)
    {
        try {
            // A null enc falls back to the "ISO_8859_1" charset name; an unsupported name surfaces
            // as IllegalArgumentException.
            return URLDecoder.decode(content, enc != null ? enc : "ISO_8859_1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

}
