/*
 * Three registration modes a space template can set as its default.
 */
package io.melbetro.mcp.server.tool.constant;

public enum Registration {
  OPEN,
  REQUEST_JOIN,
  INVITE_ONLY
}
