package com.quaronex.smarttown.dataobject.places;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns a Places nearby-search reply into one map per entry of "results", in reply order. Keys:
 * place_name, vicinity, lat and lng.
 */
public class Places {

    /**
     * Returns null when the reply has no readable "results" array. Missing names or vicinities
     * give "".
     */
    public List<HashMap<String, String>> parse(JSONObject jsonObject) {
        List<HashMap<String, String>> placesList = new ArrayList<>();
        try {
            JSONArray results = jsonObject.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject place = results.getJSONObject(i);
                HashMap<String, String> placeMap = new HashMap<>();
                placeMap.put("place_name", place.optString("name"));
                placeMap.put("vicinity", place.optString("vicinity"));
                JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
                placeMap.put("lat", location.getString("lat"));
                placeMap.put("lng", location.getString("lng"));
                placesList.add(placeMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return placesList;
    }
}
