/*
 * Forwards whatever intent opened or was re-delivered to this activity into a new intent for Dot,
 * then finishes itself. onNewIntent stores the newest intent, and onResume reads it through
 * getIntent. When the URI starts with TwitterBridge's callback URL, onResume copies its
 * oauth_verifier into the new intent. It also packs every query parameter and every extra into one
 * JSON string under "getquery". getQueryParameterNameList splits the raw query on '&' and keeps
 * only the pairs that contain an '='.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import jp.obtarel.fox.Fox;
import jp.obtarel.platform.PlatformTrackingReceiver;

public class IntentProxyActivity extends Activity {
	private static final String TAG = "Dot";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 
    	PlatformTrackingReceiver.onCreate(this);
    	Fox.create(this);
    }


    @Override
	public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Without setIntent, getIntent keeps returning the first launch intent, and onResume,
    	// which runs after this, reads only getIntent.
    	setIntent(intent);

    }

    
    @Override
    public void onResume() {
    	DotCrittercism.Log.i(TAG, "IntentProxyActivity.onResume called");
    	super.onResume();
    	Fox.resume(this);
    	Intent i = new Intent(this, Dot.class);
		
		if (getIntent() != null && getIntent().getData() != null) {
			// Twitter's callback
			Uri uri = getIntent().getData();
			if (TwitterBridge.twitterCallbackURL != null && getIntent().getData().toString().startsWith(TwitterBridge.twitterCallbackURL)) {
				String verifier = getIntent().getData().getQueryParameter("oauth_verifier");
				if (verifier != null) {
					i.putExtra("twitter_oauth_verifier", verifier);
				}
			}
			
			// get Query String and extras
			JSONObject json = new JSONObject();
			try {
				// get Query String
				ArrayList<String> qsList = getQueryParameterNameList(uri);
				
				if (qsList != null && qsList.size() > 0) {
					for (String name : qsList) {
						// For a repeated name, getQueryParameter returns the first value, and
						// json.put on the same key leaves a single entry.
						json.put(name, uri.getQueryParameter(name));
					}
				}
				
				// get extras
				Bundle bundle = getIntent().getExtras();
				if (bundle != null) {
				    Set<String> keys = bundle.keySet();
				    
					for (String key : keys) {
						// Extras are added after the query parameters, so an extra whose key
						// matches a query name replaces that entry.
						json.put(key, JSONObject.wrap(bundle.get(key)));
					}
				}
			} catch (JSONException e) {
			}
			
			// An empty JSON object is not sent, so Dot sees no "getquery" extra at all.
			if (json.length() > 0) {
				i.putExtra("getquery", json.toString());
			}
			
		}
		
		// Dot is started on every resume, even when the intent carries no data URI.
		startActivity(i);
		
		// Finish IntentProxyActivity
		if (!isFinishing()) {
			finish();
		}
    }
    
    /**
     * get a List of query name
     */
    private ArrayList<String> getQueryParameterNameList(Uri uri) {
        // Stays null when the URI has no query, and the caller checks for that.
        ArrayList<String> result = null;
    	String encodedQuery = uri.getEncodedQuery();

        if (encodedQuery != null) {
        	result = new ArrayList<String>();

        	int start = 0;
        	int next = 0;
        	int idx;
        	
            do {
                next = encodedQuery.indexOf('&', start);
                if (next == -1) {
                    next = encodedQuery.length();
                }

                // This indexOf may find an '=' that belongs to a later pair, and idx > next
                // catches that case. For "a&b=1": the first pass has next=1 and idx=3, so "a" is
                // skipped; the next pass gives start=2, next=5, idx=3 and adds "b".
                idx = encodedQuery.indexOf('=', start);
                if (idx > next || idx == -1) {
                    next += 1;
                    start = next;
                    continue;
                }

                String name = encodedQuery.substring(start, idx);
                // The name is decoded because getQueryParameter takes a decoded name.
                result.add(Uri.decode(name));

                // Adding 1 steps past the '&'. On the last pair next equals the length, so start
                // passes the end and the loop stops.
                next += 1;
                start = next;
            } while (start < encodedQuery.length());
        }
        
        return result;
    }
}
