/*
 * A mutable holder of a run's properties and output directory. Both setters return this, so a
 * request can be built in one chained expression.
 */
package com.telralix.provisio;

import java.io.File;
import java.util.Properties;

/**
 * What a provisioning run works from: the configuration properties and the output directory.
 */
public class ProvisioningRequest
{

    /**
     * Must be set before DefaultProvisioner.context, whose configuration reads every key from it.
     */
    private Properties properties;

    private File outputDirectory;

    public Properties getProperties()
    {
        return properties;
    }

    public ProvisioningRequest setProperties( Properties properties )
    {
        this.properties = properties;
        return this;
    }

    public File getOutputDirectory()
    {
        return outputDirectory;
    }

    public ProvisioningRequest setOutputDirectory( File outputDirectory )
    {
        this.outputDirectory = outputDirectory;
        return this;
    }

}
