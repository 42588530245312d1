/*
 * Callback receiving a username; its single method allows lambda implementations.
 */
package io.melbetro.mcp.server.tool.listener;

@FunctionalInterface
public interface ToolListener {

  void handleToolUpdate(String username);

}
