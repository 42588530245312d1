/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.portal.config;

import org.exoplatform.services.security.Identity;

public interface UserACL {

  /** @return the security identity of an active user, or null */
  Identity getUserIdentity(String username);
}
