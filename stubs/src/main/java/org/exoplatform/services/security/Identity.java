/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.services.security;

/** A signed-in user, as the security layer knows it. */
public class Identity {

  private final String userId;

  public Identity(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }
}
