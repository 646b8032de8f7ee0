/*
 * Builds a runtime layout on disk from a RuntimeAssembly. Assembly-level installation actions run
 * first, on the assembly root. After that, each file set is processed depth-first. For each file
 * set, the code resolves its output directory, resolves its artifacts through the Provisioner,
 * runs each artifact's actions, runs the file set's own actions and then recurses into its
 * children. A child reads the output directory and resolved artifacts its parent has already
 * stored, so a parent must always finish before its children. Every action is looked up by id in
 * one of three injected maps, one per action kind.
 */
package com.telralix.provisio.assembly;

import com.telralix.provisio.Action;
import com.telralix.provisio.FileSet;
import com.telralix.provisio.Provisioner;
import com.telralix.provisio.ProvisioningRequest;
import com.telralix.provisio.ProvisoArtifact;
import com.telralix.provisio.assembly.action.ProvisioningAction;
import com.telralix.provisio.assembly.action.fileset.FileSetAction;
import com.telralix.provisio.assembly.action.installation.InstallationAction;
import com.telralix.provisio.assembly.model.RuntimeAssembly;
import com.telralix.provisio.spi.ProvisioningContext;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.CollectionUtils;
import org.slf4j.Logger;

@Named
@Singleton
public class DefaultRuntimeAssembler
    implements RuntimeAssembler
{
    @Inject
    private Logger logger;

    @Inject
    private Provisioner provisioner;

    @Inject
    private Map<String, ProvisioningAction> provisioningActions;

    /**
     * File set actions, keyed the same way; for example, "executable" selects
     * MakeExecutableAction.
     */
    @Inject
    private Map<String, FileSetAction> fileSetActions;

    /**
     * Installation actions, keyed the same way; for example, "mkdirs" selects MkdirsAction.
     */
    @Inject
    private Map<String, InstallationAction> installationActions;

    @Override
    public ProvisioningResult assemble( RuntimeAssembly assembly )
    {
        // The default request starts with empty properties and writes into the assembly's own
        // directory.
        Properties properties = new Properties();
        ProvisioningRequest request = new ProvisioningRequest() //
            .setProperties( properties ) //
            .setOutputDirectory( assembly.getDirectory() );
        return assemble( assembly, request );
    }

    @Override
    public ProvisioningResult assemble( RuntimeAssembly assembly, ProvisioningRequest request )
    {
        // Installation actions run before any file set, so directories such as var/log exist
        // before artifacts are copied or unpacked.
        processRuntimeInstallationActions( assembly );
        ProvisioningContext context = provisioner.context( request );
        // Top-level file sets arrive in the order they were added to the assembly, so they are
        // processed in that order.
        for ( FileSet fileSet : assembly.getFileSets() )
        {
            processFileSet( assembly, fileSet, assembly.getVersionMap(), context );
        }
        // The result wraps the same assembly object, whose file sets now carry their actual output
        // directories and resolved artifacts.
        return new ProvisioningResult( assembly );
    }

    private void processFileSet( RuntimeAssembly assembly, FileSet fileSet, Map<String, String> versionMap,
                                 ProvisioningContext context )
    {
        resolveFileSetOutputDirectory( assembly, fileSet );
        //
        // Resolve the artifacts, leaving out those already resolved in our parent if we have a parent
        //
        resolveFileSetArtifacts( assembly, fileSet, context );
        //
        // Process the artifacts within the file set
        //
        processArtifactsWithActions( fileSet.getResolvedArtifacts().values(), fileSet.getActualOutputDirectory() );
        //
        // NOW we can process file set actions since they might work across all artifacts that were just installed
        //
        processFileSetActions( fileSet.getActualOutputDirectory(), fileSet );
        //
        // Finally go through all the children file sets
        //
        if ( fileSet.getFileSets() != null )
        {
            for ( FileSet childFileSet : fileSet.getFileSets() )
            {
                processFileSet( assembly, childFileSet, versionMap, context );
            }
        }
    }

    /**
     * Nests the directory under the parent's resolved directory. For example, with assembly
     * directory /opt/app, a top-level set "lib" becomes /opt/app/lib and its child "ext" becomes
     * /opt/app/lib/ext.
     */
    private void resolveFileSetOutputDirectory( RuntimeAssembly assembly, FileSet fileSet )
    {
        FileSet parent = fileSet.getParent();
        if ( parent != null )
        {
            fileSet.setActualOutputDirectory( new File( parent.getActualOutputDirectory(), fileSet.getDirectory() ) );
        }
        else
        {
            fileSet.setActualOutputDirectory( new File( assembly.getDirectory(), fileSet.getDirectory() ) );
        }
    }

    /**
     * For a child, only artifacts that are not equal to one in the immediate parent's resolved set
     * are kept, so the parent's artifacts are not installed a second time. The survivors are
     * re-keyed by GA, so a later artifact with the same GA overwrites an earlier one. A
     * grandparent's artifacts are compared only through what the parent itself kept.
     */
    private void resolveFileSetArtifacts( RuntimeAssembly assembly, FileSet fileSet, ProvisioningContext context )
    {
        Map<String, ProvisoArtifact> artifacts =
            provisioner.resolveFileSet( fileSet, assembly.getVersionMap(), context );
        FileSet parent = fileSet.getParent();
        if ( parent != null )
        {
            Map<String, ProvisoArtifact> parentArtifacts = fileSet.getParent().getResolvedArtifacts();
            Collection<ProvisoArtifact> childArtifactsLessTheParentsArtifacts =
                CollectionUtils.subtract( artifacts.values(), parentArtifacts.values() );
            Map<String, ProvisoArtifact> resolved = new HashMap<String, ProvisoArtifact>();
            for ( ProvisoArtifact a : childArtifactsLessTheParentsArtifacts )
            {
                resolved.put( a.getGA(), a );
            }
            fileSet.setResolvedArtifacts( resolved );
        }
        else
        {
            fileSet.setResolvedArtifacts( artifacts );
        }
    }

    /**
     * An action whose id has no matching implementation is skipped silently rather than failing
     * the assembly.
     */
    private void processRuntimeInstallationActions( RuntimeAssembly assembly )
    {
        for ( Action action : assembly.getActions() )
        {
            InstallationAction installationAction = installationActions.get( action.getId() );
            if ( installationAction != null )
            {
                installationAction.executeOn( assembly.getDirectory(), action.getParameters() );
            }
        }
    }

    /**
     * Runs after the artifacts are installed, so an action such as "executable" sees every file
     * the set just produced.
     */
    private void processFileSetActions( File outputDirectory, FileSet fileSet )
    {
        for ( Action action : fileSet.getActions() )
        {
            FileSetAction fileSetAction = fileSetActions.get( action.getId() );
            if ( fileSetAction != null )
            {
                fileSetAction.executeOn( outputDirectory, action.getParameters() );
            }
        }
    }

    /**
     * Runs the actions artifact by artifact, each in list order; all of them write into the file
     * set's actual output directory.
     */
    private void processArtifactsWithActions( Collection<ProvisoArtifact> artifacts, File outputDirectory )
    {
        for ( ProvisoArtifact artifact : artifacts )
        {
            List<Action> actions = artifact.getActions();
            for ( Action action : actions )
            {
                ProvisioningAction provisioningAction = provisioningActions.get( action.getId() );
                if ( provisioningAction != null )
                {
                    provisioningAction.executeOn( artifact, outputDirectory, action.getParameters() );
                }
            }
        }
    }
}
