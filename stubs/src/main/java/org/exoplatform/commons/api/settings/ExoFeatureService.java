/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.commons.api.settings;

public interface ExoFeatureService {

  boolean isActiveFeature(String featureName);
}
