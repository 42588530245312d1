/*
 * Six role constants for spaces, declared MEMBER through PENDING in order.
 */
package io.melbetro.mcp.server.tool.constant;

public enum SpaceRole {
  MEMBER,
  MANAGER,
  REDACTOR,
  PUBLISHER,
  INVITED,
  PENDING
}
