package io.melbetro.mcp.server.model;

/**
 * Thrown when a space-scope rule refuses a tool call.
 */
public class SpaceScopeRefusedException extends IllegalStateException {

  private static final long serialVersionUID = 6217930545120813547L;

  /**
   * Unchecked, and any catch of IllegalStateException also catches these refusals.
   */
  public SpaceScopeRefusedException(String message) {
    super(message);
  }
}
