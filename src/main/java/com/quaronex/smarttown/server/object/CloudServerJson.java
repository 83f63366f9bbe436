package com.quaronex.smarttown.server.object;

/**
 * Result of a blocking cloud call: the HTTP status code and the parsed body. The body is a
 * JSONObject, a JSONArray, or null when the reply was empty; callers cast it themselves.
 */
public class CloudServerJson
{
    private int statusCode;
    private Object jsonObj;

    public CloudServerJson()
    {

    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public Object getJsonObj()
    {
        return jsonObj;
    }

    public void setJsonObj(Object jsonObj)
    {
        this.jsonObj = jsonObj;
    }
}
