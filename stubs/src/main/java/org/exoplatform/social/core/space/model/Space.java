/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.social.core.space.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** A space, with the users of each role in it. */
@Data
public class Space {

  private String       id;

  private String       prettyName;

  private String       displayName;

  private String       description;

  /** "private" (listed) or "hidden". */
  private String       visibility;

  /** "open", "validation" or "closed". */
  private String       registration;

  private List<String> members    = new ArrayList<>();

  private List<String> managers   = new ArrayList<>();

  private List<String> redactors  = new ArrayList<>();

  private List<String> publishers = new ArrayList<>();

  private List<String> invited    = new ArrayList<>();

  private List<String> pending    = new ArrayList<>();

  public long getSpaceId() {
    return Long.parseLong(id);
  }
}
