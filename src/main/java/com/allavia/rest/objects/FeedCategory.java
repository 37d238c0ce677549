/*
 * Turns a feed category's JSON into a list of ImageMin entries kept in the public images field;
 * the input is either an object holding an "items" array or the bare array itself.
 */
package com.allavia.rest.objects;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedCategory {

	public ArrayList<ImageMin> images;

	public FeedCategory(JSONObject feedCategory) throws JSONException {
		images = new ArrayList<ImageMin>();
		// getJSONArray throws when "items" is absent or is not an array, and that exception
		// reaches the caller.
		JSONArray imagesJSON = feedCategory.getJSONArray("items");

		processArray(imagesJSON);
	}

    public FeedCategory(JSONArray feedCategory) {
        images = new ArrayList<ImageMin>();
        processArray(feedCategory);
    }

    /**
     * An entry that is not a JSON object, or whose ImageMin construction throws JSONException, is
     * logged and skipped, so images can end up shorter than the array.
     */
    private void processArray(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                ImageMin tempImage = new ImageMin(array.getJSONObject(i));
                images.add(tempImage);
            } catch (JSONException e) {
                Log.d("JSON", e.toString());
            }
        }
    }
}
