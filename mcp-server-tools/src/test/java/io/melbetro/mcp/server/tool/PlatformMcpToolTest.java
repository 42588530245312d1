/*
 * Checks the platform info tool injected by Spring by reading the user and space counts it
 * reports.
 */
package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.mcp.server.tool.model.PlatformInfoModel;
import io.melbetro.mcp.server.tool.test.IntegrationTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class PlatformMcpToolTest extends IntegrationTestBase {

  @Autowired
  private PlatformMcpTool platformMcpTool;

  @Test
  void getPlatformInfo() {
    PlatformInfoModel info = platformMcpTool.getPlatformInfo();
    assertNotNull(info);
    // At least one user must be counted, while a platform with zero spaces still passes.
    assertTrue(info.usersCount() > 0);
    assertTrue(info.spacesCount() >= 0);
  }

}
