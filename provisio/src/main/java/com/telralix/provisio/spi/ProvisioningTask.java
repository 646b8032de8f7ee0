/*
 * Defines a provisioning step by an id, its prerequisite names, and four hooks around start and
 * stop, each given the shared context.
 */
package com.telralix.provisio.spi;

import java.util.Collection;

public interface ProvisioningTask
{

    String getId();

    Collection<String> getPrerequisites();

    void preStart( ProvisioningContext context );

    void postStart( ProvisioningContext context );

    void preStop( ProvisioningContext context );

    void postStop( ProvisioningContext context );

}
