/*
 * Gives ProvisioningTask empty lifecycle hooks and no prerequisites, so a subclass supplies getId
 * and overrides only the hooks it needs.
 */
package com.telralix.provisio.spi;

import java.util.Collection;
import java.util.Collections;

public abstract class AbstractProvisioningTask
    implements ProvisioningTask
{

    public Collection<String> getPrerequisites()
    {
        // Returns the shared immutable empty set, so callers cannot add to it.
        return Collections.emptySet();
    }

    public void preStart( ProvisioningContext context )
    {
    }

    public void postStart( ProvisioningContext context )
    {
    }

    public void preStop( ProvisioningContext context )
    {
    }

    public void postStop( ProvisioningContext context )
    {
    }

}
