package com.quaronex.smarttown.dataobject.places;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET used for place look-ups. Must not run on the main thread.
 */
public class Http {

    /**
     * Returns the response body as text. Lines are joined without their line breaks, which is
     * enough for JSON replies.
     */
    public String read(String httpUrl) throws IOException {
        StringBuilder data = new StringBuilder();
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(httpUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                data.append(line);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return data.toString();
    }
}
