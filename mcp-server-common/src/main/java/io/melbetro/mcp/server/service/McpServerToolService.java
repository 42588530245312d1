package io.melbetro.mcp.server.service;

import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.util.McpToolUtils;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;

/**
 * The tools of ai-tool-definitions.json: which of them a caller's scopes allow, and which the platform settings switch
 * off.
 */
@Slf4j
@Service
public class McpServerToolService {

  /** The authority of the OAuth scope that allows the tools that change nothing. */
  public static final String READ_SCOPE_AUTHORITY  = "SCOPE_mcp:read";

  /** The authority of the OAuth scope that allows the tools that change something (a false read-only hint). */
  public static final String WRITE_SCOPE_AUTHORITY = "SCOPE_mcp:write";

  private static final String DEFINITIONS_FILE = "ai-tool-definitions.json";

  /** Where the switch-off flags are stored: a setting per tool name, "true" when switched off. */
  private static final String SETTING_CONTEXT_TYPE = "GLOBAL";

  private static final String SETTING_CONTEXT_NAME = "AI_AGENT";

  private static final String SETTING_SCOPE_TYPE   = "APPLICATION";

  private static final String SETTING_SCOPE_NAME   = "AI_AGENT_TOOL_DISABLED";

  private final SettingService settingService;

  private Map<String, SimpleToolDefinition> toolDefinitions;

  public McpServerToolService(SettingService settingService) {
    this.settingService = settingService;
    this.toolDefinitions = McpToolUtils.parseToolDefinitions(getClass().getClassLoader().getResource(DEFINITIONS_FILE))
                                       .stream()
                                       .collect(Collectors.toMap(SimpleToolDefinition::getName, Function.identity()));
  }

  /**
   * @return the definition of the tool, or null when it has none
   */
  public SimpleToolDefinition getToolDefinition(String toolName) {
    return toolDefinitions.get(toolName);
  }

  /**
   * A defined tool is allowed by the write scope when its read-only hint is false, and by the read scope otherwise.
   */
  public boolean isScopeAllowedTool(String toolName, Authentication authentication) {
    SimpleToolDefinition definition = toolDefinitions.get(toolName);
    if (definition == null) {
      return false;
    }
    boolean write = definition.getAnnotations() != null && Boolean.FALSE.equals(definition.getAnnotations().readOnlyHint());
    String required = write ? WRITE_SCOPE_AUTHORITY : READ_SCOPE_AUTHORITY;
    return authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).anyMatch(required::equals);
  }

  /**
   * The tools switched off in the platform settings, read at each call. When the settings can't be read, every tool is
   * switched off rather than every tool listed.
   */
  public Set<String> getDisabledToolNames() {
    try {
      Map<String, SettingValue<?>> flags = settingService.getSettingsByContextAndScope(SETTING_CONTEXT_TYPE,
                                                                                       SETTING_CONTEXT_NAME,
                                                                                       SETTING_SCOPE_TYPE,
                                                                                       SETTING_SCOPE_NAME);
      return flags.entrySet()
                  .stream()
                  .filter(flag -> flag.getValue() != null && Boolean.parseBoolean(String.valueOf(flag.getValue().getValue())))
                  .map(Map.Entry::getKey)
                  .collect(Collectors.toSet());
    } catch (RuntimeException e) {
      log.warn("The switched-off tools can't be read: every tool is switched off until they can", e);
      return Set.copyOf(toolDefinitions.keySet());
    }
  }
}
