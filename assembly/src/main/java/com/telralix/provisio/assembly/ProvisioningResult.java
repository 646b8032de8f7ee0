/*
 * Returns the assembled RuntimeAssembly to the caller, which is the same object that was passed
 * in.
 */
package com.telralix.provisio.assembly;

import com.telralix.provisio.assembly.model.RuntimeAssembly;

public class ProvisioningResult
{
    private RuntimeAssembly assembly;

    public ProvisioningResult( RuntimeAssembly assembly )
    {
        this.assembly = assembly;
    }

    public RuntimeAssembly getAssembly()
    {
        return assembly;
    }

}
