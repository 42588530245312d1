/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.social.core.manager;

import org.exoplatform.social.core.identity.model.Identity;

public interface IdentityManager {

  Identity getOrCreateSpaceIdentity(String spacePrettyName);

  Identity getOrCreateUserIdentity(String username);
}
