package com.telralix.provisio.spi;

import java.util.Properties;

/**
 * Read-only view of the properties a provisioning run was started with.
 */
public class ProvisioningConfiguration
{

    private final Properties properties;

    public ProvisioningConfiguration( Properties properties )
    {
        this.properties = properties;
    }

    /**
     * Returns the value of key, or defaultValue when the key is unset.
     */
    public String get( String defaultValue, String key )
    {
        return properties.getProperty( key, defaultValue );
    }

}
