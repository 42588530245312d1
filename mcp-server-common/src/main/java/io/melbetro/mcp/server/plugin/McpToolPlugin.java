package io.melbetro.mcp.server.plugin;

import org.exoplatform.services.security.ConversationState;

/**
 * A bean whose public methods are MCP tools: each method that a tool definition names, in snake_case, is served under
 * that name.
 */
public interface McpToolPlugin {

  /**
   * @return the user the current call runs as, from the platform's current conversation state, or null outside a call
   */
  default String getCurrentUserName() {
    ConversationState state = ConversationState.getCurrent();
    return state == null || state.getIdentity() == null ? null : state.getIdentity().getUserId();
  }

}
