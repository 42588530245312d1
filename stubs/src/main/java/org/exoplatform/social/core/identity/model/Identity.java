/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.social.core.identity.model;

import lombok.Data;

/** A person or a space, as the social layer knows it. */
@Data
public class Identity {

  private final String providerId;

  private final String remoteId;

  private boolean      deleted;

  private boolean      enable = true;
}
