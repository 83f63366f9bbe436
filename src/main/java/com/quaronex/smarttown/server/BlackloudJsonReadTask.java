/*
 * Parses a JSON payload on a background thread and reports whether parsing ran, together with the
 * parse type, to a callback on the UI thread. Types 0 and 1 go to history parsing and type 8 to
 * device info; any other type, or a payload that is not a JSONObject, yields false.
 */
package com.quaronex.smarttown.server;

import android.content.Context;
import android.os.AsyncTask;

import com.quaronex.smarttown.server.object.ParseJson;

import org.json.JSONObject;

public class BlackloudJsonReadTask extends AsyncTask<ParseJson, Void, Boolean> {

    public BlackloudJsonCallback callback;
    private ParseResult apiParseResult = new ParseResult();
    private int parseType;
    private Context context;

    @Override
    protected Boolean doInBackground(ParseJson... params) {
        // Only the first parameter is read. The type is kept in a field so that onPostExecute can
        // report it.
        parseType = params[0].getParseType();
        context = params[0].getContext();
        switch (parseType) {

            case 0:
            case 1:
                if (params[0].getObject() instanceof JSONObject) {
                    apiParseResult.parseHistoryInfo(context, (JSONObject) params[0].getObject());
                    return true;
                }
                break;

            case 8:
                if (params[0].getObject() instanceof JSONObject) {
                    apiParseResult.parseDeviceInfo(context, (JSONObject) params[0].getObject());
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean parseFinish) {
        // Runs on the main thread; setCallback must be called before execute, or this line throws.
        callback.onBlackloudJsonResult(parseFinish, parseType);

    }

    public void setCallback(BlackloudJsonCallback callback) {
        this.callback = callback;
    }

    public interface BlackloudJsonCallback {
        void onBlackloudJsonResult(Boolean parseFinish, int parseType);
    }
}
