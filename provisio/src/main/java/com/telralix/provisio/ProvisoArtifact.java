/*
 * Wraps an Aether artifact so it can carry a list of Actions. It is built from a coordinate
 * string, and when the string names only group and artifact, the version becomes the placeholder
 * NOTSET. FileSet identifies artifacts by getGA, which uses group and artifact only. Actions are
 * added as objects or as strings that createAction parses. newInstance passes them on when Aether
 * derives a modified copy.
 */
package com.telralix.provisio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.util.artifact.DefaultArtifact;
import org.sonatype.aether.util.artifact.DelegatingArtifact;

public class ProvisoArtifact extends DelegatingArtifact {
	
	private List<Action> actions = new ArrayList<Action>();
	
	public ProvisoArtifact(String coordinate) {
		this(getArtifact(coordinate));
	}
	
	public ProvisoArtifact(Artifact artifact) {
        super( artifact );
    }
	
	private static Artifact getArtifact(String coordinate) {
		return new DefaultArtifact( resolveVersion( coordinate ) );
	}
	
	private static String resolveVersion(String artifact) {
        // Looks for the second colon; -1 means the string has at most one colon. Example:
        // "org.x:lib" has its only colon at index 5, so it becomes "org.x:lib:NOTSET", while
        // "org.x:lib:1.0" is returned unchanged.
        if ( nthOccurrence( artifact, ':', 1 ) == -1 )
        {
            return artifact + ":NOTSET";
        }
        return artifact;
    }
	
	/**
	 * Returns the index of occurrence n+1 of c (n counts from zero), or -1 if there are not that
	 * many. Example: "a:b:c" with n=1 finds index 1, loops once, and returns 3.
	 */
	public static int nthOccurrence(String str, char c, int n) {
	    int pos = str.indexOf(c, 0);
	    while (n-- > 0 && pos != -1)
	        pos = str.indexOf(c, pos+1);
	    return pos;
	}
	
	public List<Action> getActions() {
		// With no actions stored, it returns a new fixed-size list holding one "write" action.
		// That default is not saved, so adding to the returned list throws
		// UnsupportedOperationException.
		if (this.actions.isEmpty()) {
			return Arrays.asList(new Action("write"));
		}
		return this.actions;
	}
	
	public ProvisoArtifact addAction(Action action) {
		this.actions.add(action);
		return this;
	}
	
	public ProvisoArtifact addAction(String actionIdWithParameters) {
		this.actions.add( createAction( actionIdWithParameters) );
		return this;
	}
	
	public void setActions(List<Action> actions) {
		this.actions = actions;
	}
	
	/**
	 * Parses "id:key=value|key=value". Example: "unpack:dir=lib|filter=true" gives id unpack with
	 * {dir=lib, filter=true}. If the string yields more than two colon-separated parts, all
	 * parameters are dropped. A pair that does not split into exactly two parts on '=' is skipped.
	 */
	public static Action createAction(String actionIdWithParameters)
	{
	    String [] s = StringUtils.split( actionIdWithParameters, ":" );
	    String actionId = s[0];
	    Map<String, String> actionParameters = new HashMap<String, String>();
	    if ( s.length == 2 )
	    {
	        String parametersString = s[1];
	        String[] parameters = StringUtils.split( parametersString, "|" );
	        for ( String parameter : parameters )
	        {
	            String[] p = StringUtils.split( parameter, "=" );
	            if ( p.length == 2 )
	            {
	                actionParameters.put( p[0], p[1] );
	            }
	        }
	    }
	    return new Action( actionId, actionParameters );
	}
	
	@Override
    protected DelegatingArtifact newInstance( Artifact delegate )
    {
        ProvisoArtifact artifact = new ProvisoArtifact( delegate );
        // The copy shares this artifact's list object, so an action added to either one shows on
        // both.
        artifact.setActions( this.actions );
        return artifact;
    }
	
	public String getCoordinate() {
		return getGA();
	}

	public String getGA() {
		return getGroupId() + ":" + getArtifactId();
	}
	
}
