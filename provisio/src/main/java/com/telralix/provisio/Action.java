/*
 * Holds an action id with an optional map of string parameters. addParameter creates the map on
 * first use and returns the same action, so calls can be chained.
 */
package com.telralix.provisio;

import java.util.HashMap;
import java.util.Map;

public class Action
{

    private String id;

    private Map<String, String> parameters;

    public Action( String id )
    {
        this( id, null );
    }

    /**
     * Parameters may be null, since the one-argument constructor passes null, so getParameters
     * callers must handle that.
     */
    public Action( String id, Map<String, String> parameters )
    {
        this.id = id;
        this.parameters = parameters;
    }

    public Action addParameter( String key, String value )
    {
        // This covers a null map from either constructor.
        if ( parameters == null )
        {
            parameters = new HashMap<String, String>();
        }
        // A repeated key replaces its earlier value.
        parameters.put( key, value );
        return this;
    }

    public String getId()
    {
        return id;
    }
    
    public Map<String, String> getParameters()
    {
        return parameters;
    }
    
}
