/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package io.melbetro.social.space.constant;

public enum SpaceVisibility {
  /** Listed in the directory; its content is for its members. */
  PRIVATE,
  /** Seen by its members only. */
  HIDDEN
}
