package io.melbetro.mcp.server.tool.util;

/**
 * Argument helpers of the tools.
 */
public final class McpToolPluginUtils {

  /** The largest limit {@link #clampLimit(Integer, int)} lets through. */
  private static final int MAX_LIMIT = 100;

  private McpToolPluginUtils() {
  }

  /**
   * @return the value, or the default when it is absent or 0; a negative value is kept for the caller to bound
   */
  public static int getInteger(Integer value, int defaultValue) {
    return value == null || value == 0 ? defaultValue : value;
  }

  /**
   * @return the limit capped at {@link #MAX_LIMIT}, or the default without a positive limit
   */
  public static int clampLimit(Integer limit, int defaultValue) {
    return clampLimit(limit, defaultValue, MAX_LIMIT);
  }

  /**
   * @return the limit capped at {@code maxLimit}, or the default without a positive limit
   */
  public static int clampLimit(Integer limit, int defaultValue, int maxLimit) {
    return limit == null || limit <= 0 ? defaultValue : Math.min(limit, maxLimit);
  }
}
