package com.telralix.provisio.spi;

/**
 * Unchecked failure of a provisioning step, such as an artifact that does not resolve or a web app
 * that does not answer in time.
 */
public class ProvisioningException
    extends RuntimeException
{

    public ProvisioningException( String message )
    {
        super( message );
    }

}
