/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package io.melbetro.social.space.constant;

public enum SpaceRegistration {
  /** Anyone may join. */
  OPEN,
  /** A manager validates each request to join. */
  VALIDATION,
  /** On invitation only. */
  CLOSED
}
