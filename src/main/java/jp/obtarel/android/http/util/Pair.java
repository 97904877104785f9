package jp.obtarel.android.http.util;

/**
 * An immutable pair, e.g. one key/value of a parsed query string (the value may be null).
 */
public class Pair<F, S>
{
    public final F first;
    public final S second;

    public Pair(F first, S second)
    {
        this.first = first;
        this.second = second;
    }
}
