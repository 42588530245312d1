/*
 * Two visibility values, used as a space template's default visibility.
 */
package io.melbetro.mcp.server.tool.constant;

public enum Visibility {
  LISTED,
  UNLISTED
}
