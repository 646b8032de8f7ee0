/*
 * Declares the provisioning entry points: building a context from a request, running and disposing
 * it, and resolving one coordinate, its transitive closure, or a whole FileSet against a version
 * map.
 */
package com.telralix.provisio;

import com.telralix.provisio.spi.ProvisioningContext;

import java.util.Map;

public interface Provisioner {
	
	public ProvisioningContext provision(ProvisioningRequest request);
    
	public void dispose(ProvisioningContext context);
    
    public ProvisioningContext context(ProvisioningRequest request);

    public Map<String, ProvisoArtifact> resolveFileSet(FileSet fileSet, Map<String, String> versionMap,
                                                       ProvisioningContext context);

    public void resolve(String coordinates, ProvisioningContext context);

    public void resolveTransitively(String coordinates, ProvisioningContext context);
}
