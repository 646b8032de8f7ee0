/*
 * A provisioning task that is registered for injection under the name "assembly" and reports that
 * same id; its preStart hook queries the context configuration for the "assembly.gav" entry.
 */
package com.telralix.provisio.assembly;

import com.telralix.provisio.spi.AbstractProvisioningTask;
import com.telralix.provisio.spi.ProvisioningContext;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;

@Named( AssemblyTask.ID )
public class AssemblyTask
    extends AbstractProvisioningTask
{
    final static String ID = "assembly";

    @Inject
    private Logger logger;

    @Override
    public String getId()
    {
        return ID;
    }

    @Override
    public void preStart( ProvisioningContext context )
    {
        context.getConfiguration().get( "", "assembly.gav" );
    }
}
