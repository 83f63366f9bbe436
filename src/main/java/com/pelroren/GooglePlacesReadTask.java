/*
 * Looks up a place name off the main thread. doInBackground reads JSON from the URL in the given
 * ParsePlace, parses it with Places and takes the first entry's "place_name". onPostExecute then
 * passes that name, with the input's id, to the GooglePlaceCallback. setGooglePlaceCallback must
 * be called before the task finishes, since the callback is used without a check.
 */
package com.pelroren;

import android.os.AsyncTask;
import android.util.Log;

import com.quaronex.smarttown.dataobject.places.Http;
import com.quaronex.smarttown.dataobject.places.Places;
import com.quaronex.smarttown.viewactivity.adapter.MainHistoryAdapter;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Background task to download Place Name
 */
public class GooglePlacesReadTask extends AsyncTask<MainHistoryAdapter.ParsePlace, Void, String> {

    public interface  GooglePlaceCallback {

        void onPlaceSearchResult(int id, String placeName);
    }

    private GooglePlaceCallback callback;
    private int id;

    @Override
    protected String doInBackground(MainHistoryAdapter.ParsePlace... inputObj) {
        String placeName;
        Places placeJsonParser = new Places();
        // Only the first argument is read; its id is kept in a field so onPostExecute can report
        // it with the result.
        id = inputObj[0].getParseId();
        try {
            String googlePlacesUrl = inputObj[0].getParseUrl();
            Http http = new Http();
            String googlePlacesData = http.read(googlePlacesUrl);
            JSONObject googlePlacesJson = new JSONObject(googlePlacesData);
            List<HashMap<String, String>> googlePlacesList = placeJsonParser.parse(googlePlacesJson);
            // A null list gives "", while an empty list throws in get(0) and, like a failed read
            // or parse, ends with a null result.
            placeName = googlePlacesList != null ? googlePlacesList.get(0).get("place_name") : "";

        } catch (Exception e) {
            Log.d("LocationFragment", "Exception - GooglePlaceReadTask: " + e.toString());
            placeName = null;
        }

        return placeName;
    }

    @Override
    protected void onPostExecute(String placeName) {
        callback.onPlaceSearchResult(id, placeName);
    }

    public void setGooglePlaceCallback(GooglePlaceCallback callback) {
        this.callback = callback;
    }

}
