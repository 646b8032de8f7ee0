/*
 * Contract for producing an assembly on disk, either with a caller-supplied ProvisioningRequest or
 * with a default one.
 */
package com.telralix.provisio.assembly;

import com.telralix.provisio.ProvisioningRequest;
import com.telralix.provisio.assembly.model.RuntimeAssembly;

public interface RuntimeAssembler
{
    ProvisioningResult assemble( RuntimeAssembly assembly, ProvisioningRequest request );

    ProvisioningResult assemble( RuntimeAssembly assembly );
}
