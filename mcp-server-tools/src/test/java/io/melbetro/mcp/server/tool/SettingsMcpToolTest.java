/*
 * Checks the settings tool injected by Spring: reading the current settings and available
 * languages, rejecting an unknown language or time zone with IllegalArgumentException, and setting
 * language, time zone and status, each setter returning the updated settings.
 */
package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import io.melbetro.mcp.server.tool.constant.UserStatus;
import io.melbetro.mcp.server.tool.model.LanguageModel;
import io.melbetro.mcp.server.tool.model.SettingsModel;
import io.melbetro.mcp.server.tool.test.IntegrationTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SettingsMcpToolTest extends IntegrationTestBase {

  @Autowired
  private SettingsMcpTool settingsMcpTool;

  @Test
  void getMySettings() {
    SettingsModel settings = settingsMcpTool.getMySettings();
    assertNotNull(settings);
    assertNotNull(settings.language());
  }

  @Test
  void listAvailableLanguages() {
    List<LanguageModel> languages = settingsMcpTool.listAvailableLanguages();
    assertNotNull(languages);
  }

  @Test
  void setMyLanguageInvalidFails() {
    assertThrows(IllegalArgumentException.class, () -> settingsMcpTool.setMyLanguage("zz-not-a-language"));
  }

  @Test
  void setMyLanguageValid() {
    List<LanguageModel> languages = settingsMcpTool.listAvailableLanguages();
    // With no listed language there is nothing valid to set, so the test is skipped instead of
    // failing.
    assumeFalse(languages.isEmpty(), "No locale configured in test container");
    String code = languages.get(0).code();
    SettingsModel settings = settingsMcpTool.setMyLanguage(code);
    // The returned language is compared with the lowercased code, so a code listed as fr-FR must
    // come back as fr-fr.
    assertEquals(code.toLowerCase(), settings.language());
  }

  @Test
  void setMyTimezoneInvalidFails() {
    // An identifier shaped like a region and city that names no zone must be rejected.
    assertThrows(IllegalArgumentException.class, () -> settingsMcpTool.setMyTimezone("Not/AZone"));
  }

  @Test
  void setMyTimezoneValid() {
    SettingsModel settings = settingsMcpTool.setMyTimezone("Europe/Paris");
    assertEquals("Europe/Paris", settings.timezone());
  }

  @Test
  void setMyStatus() {
    SettingsModel settings = settingsMcpTool.setMyStatus(UserStatus.DO_NOT_DISTURB);
    // Only checks that settings come back; the status value itself is not asserted.
    assertNotNull(settings);
  }

}
