/*
 * Checks that the tool listing cache builds its tool list once but hides tools according to
 * disabled flags read from the mocked setting store at each listing. A spied tool service holds
 * two definitions and receives the mocked settings, listener and feature services. The cache gets
 * that service and a counting supplier that returns both tools. Each test lists as a caller
 * holding the read-scope authority and compares the tool names returned, in order.
 */
package io.melbetro.mcp.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.when;

import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.exoplatform.commons.api.settings.ExoFeatureService;
import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.exoplatform.services.listener.ListenerService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.test.util.ReflectionTestUtils;

@ExtendWith(MockitoExtension.class)
class McpToolListingCacheTest {

  private static final String   ALPHA_TOOL = "alpha_tool";

  private static final String   BETA_TOOL  = "beta_tool";

  @Mock
  private SettingService          settingService;

  @Mock
  private ListenerService         listenerService;

  @Mock
  private ExoFeatureService       featureService;

  /**
   * A real tool service with the mocks injected, spied so that its own lookups reach the mocked
   * setting store.
   */
  @Spy
  @InjectMocks
  private McpServerToolService    toolService;

  private McpToolListingCache   cache;

  /**
   * Counts supplier calls, which is how the second test shows the entry was built only once.
   */
  private AtomicInteger           builds = new AtomicInteger();

  private Authentication          caller;

  @BeforeEach
  void init() {
    // Lenient so strict stubbing does not fail a test that never asks about a feature; every
    // feature reads as active, leaving the stored flags alone to decide what is hidden.
    lenient().when(featureService.isActiveFeature(any())).thenReturn(true);
    // Fills the service's private definitions map directly with the same two names the supplier
    // returns.
    ReflectionTestUtils.setField(toolService,
                                 "toolDefinitions",
                                 Map.of(ALPHA_TOOL, definition(ALPHA_TOOL), BETA_TOOL, definition(BETA_TOOL)));
    cache = new McpToolListingCache(toolService, () -> {
      builds.incrementAndGet();
      return List.of(tool(ALPHA_TOOL), tool(BETA_TOOL));
    });
    // The caller carries the service's read-scope authority and nothing else.
    caller = new TestingAuthenticationToken("caller",
                                            "n/a",
                                            List.of(new SimpleGrantedAuthority(McpServerToolService.READ_SCOPE_AUTHORITY)));
  }

  @Test
  @DisplayName("A tool switched off by another node is not listed")
  void aSwitchOffStoredByAnotherNodeIsNotListed() {
    assertEquals(List.of(ALPHA_TOOL, BETA_TOOL), listedNames());

    // Stores the flag value "true" under the alpha name; the expected listing shows this hides
    // alpha.
    storedFlags(Map.of(ALPHA_TOOL, SettingValue.create("true")));

    assertEquals(List.of(BETA_TOOL), listedNames());
  }

  @Test
  @DisplayName("A tool switched on by another node is listed although the entry was built while it was off")
  void aSwitchOnStoredByAnotherNodeIsListedAfterAnEntryBuiltWhileItWasOff() {
    storedFlags(Map.of(ALPHA_TOOL, SettingValue.create("true")));
    assertEquals(List.of(BETA_TOOL), listedNames());

    storedFlags(Map.of(ALPHA_TOOL, SettingValue.create("false")));

    assertEquals(List.of(ALPHA_TOOL, BETA_TOOL), listedNames());
    // Flags changed between listings while builds stayed at one, so the flags are filtered at read
    // time rather than baked into the cached entry.
    assertEquals(1, builds.get(), "the entry is built once, the flag is asked at every read");
  }

  @Test
  @DisplayName("A failed read of the flags lists nothing, and the next listing after recovery lists the tools")
  void aFailedReadIsNotCachedAndTheNextListingAfterRecoveryListsTheTools() {
    // The first store read throws and the second returns an empty map. An empty first listing
    // followed by a full one shows the failure was not kept.
    when(settingService.getSettingsByContextAndScope(any(), any(), any(), any()))
                                                                                 .thenThrow(new RuntimeException("store down"))
                                                                                 .thenReturn(Map.of());

    assertEquals(List.of(), listedNames());
    assertEquals(List.of(ALPHA_TOOL, BETA_TOOL), listedNames());
  }

  private List<String> listedNames() {
    // block waits on the reactive listing result before the names are taken.
    return cache.list(caller).block().tools().stream().map(Tool::name).toList();
  }

  private void storedFlags(Map<String, SettingValue<?>> flags) {
    // Matches only this context, scope and key prefix; any other call gets Mockito's default empty
    // map, which hides nothing.
    when(settingService.getSettingsByContextAndScope(eq("GLOBAL"),
                                                     eq("AI_AGENT"),
                                                     eq("APPLICATION"),
                                                     startsWith("AI_AGENT_TOOL_DISABLED")))
                                                                                       .thenReturn(flags);
  }

  private static Tool tool(String name) {
    // Only the name and an object input schema are set.
    return new Tool(name, null, null, Map.of("type", "object"), null, null, null, null);
  }

  private static SimpleToolDefinition definition(String name) {
    SimpleToolDefinition definition = new SimpleToolDefinition();
    definition.setName(name);
    return definition;
  }

}
