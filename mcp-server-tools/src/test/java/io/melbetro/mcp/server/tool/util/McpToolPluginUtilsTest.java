/*
 * Tests clampLimit: a null, zero or negative limit falls back to the default given as the second
 * argument, limits from 1 to 100 are kept, and anything above is capped at 100 unless a third
 * argument sets another cap.
 */
package io.melbetro.mcp.server.tool.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class McpToolPluginUtilsTest {

  @Test
  void clampsALimitAboveTheBound() {
    assertEquals(100, McpToolPluginUtils.clampLimit(101, 10));
    // The largest int still comes back as exactly 100, so the cap holds at the top of the int
    // range.
    assertEquals(100, McpToolPluginUtils.clampLimit(Integer.MAX_VALUE, 10));

    // The bound is a parameter, not hard-coded
    assertEquals(20, McpToolPluginUtils.clampLimit(21, 10, 20));
  }

  @Test
  void keepsALimitWithinTheBound() {
    assertEquals(100, McpToolPluginUtils.clampLimit(100, 10));
    assertEquals(1, McpToolPluginUtils.clampLimit(1, 10));
  }

  @Test
  void appliesTheDefaultWithoutAPositiveLimit() {
    assertEquals(10, McpToolPluginUtils.clampLimit(null, 10));
    assertEquals(10, McpToolPluginUtils.clampLimit(0, 10));
    assertEquals(10, McpToolPluginUtils.clampLimit(-5, 10));
  }

}
