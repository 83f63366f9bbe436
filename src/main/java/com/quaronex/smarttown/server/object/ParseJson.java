/*
 * Bundles an Android Context, an integer API type and an untyped object so they can be handed on
 * together; this class does not read or parse JSON itself.
 */
package com.quaronex.smarttown.server.object;

import android.content.Context;

public class ParseJson
{
    private Context context;
    private int ApiType;
    private Object object;
    
    
    public ParseJson(Context context, int ApiType, Object object)
    {
        this.context = context;
        this.ApiType = ApiType;
        this.object = object;
    }

    public Context getContext()
    {
        return context;
    }
    
    public void setContext(Context context)
    {
        this.context = context;
    }
    
    /**
     * getParseType and setParseType read and write the ApiType field, so the two names refer to
     * one value.
     */
    public int getParseType()
    {
        return ApiType;
    }
    
    public void setParseType(int ApiType)
    {
        this.ApiType = ApiType;
    }
    
    public Object getObject()
    {
        return object;
    }
    
    public void setObject(Object object)
    {
        this.object = object;
    }
    
    
    
}
