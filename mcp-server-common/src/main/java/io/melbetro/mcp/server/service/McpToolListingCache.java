package io.melbetro.mcp.server.service;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import reactor.core.publisher.Mono;

/**
 * Caches the tools list answered to a caller, by the caller's set of {@code SCOPE_} authorities.
 */
public class McpToolListingCache {

  /**
   * The key is the caller's SCOPE_ authorities, distinct and sorted. The value is a Mono.just, so
   * every later subscriber replays the same computed listing.
   */
  private final Map<List<String>, Mono<McpSchema.ListToolsResult>> cache = new ConcurrentHashMap<>();

  private final McpServerToolService toolService;

  private final Supplier<List<McpSchema.Tool>> toolsSupplier;

  public McpToolListingCache(McpServerToolService toolService, Supplier<List<McpSchema.Tool>> toolsSupplier) {
    this.toolService = toolService;
    this.toolsSupplier = toolsSupplier;
  }

  /**
   * The tools {@code authentication} may list: the supplied tools filtered for the caller's scopes, cached by that scope set
   * until {@link #clear()}, then stripped of the tools currently switched off.
   */
  public Mono<McpSchema.ListToolsResult> list(Authentication authentication) {
    // Sorting and de-duplicating make the key independent of authority order. For example,
    // [SCOPE_b, SCOPE_a, SCOPE_a] gives [SCOPE_a, SCOPE_b]. Authorities without the SCOPE_ prefix
    // play no part, so callers that differ only in those share an entry.
    List<String> key = authentication.getAuthorities().stream()
                                     .map(GrantedAuthority::getAuthority)
                                     .filter(a -> a.startsWith("SCOPE_"))
                                     .distinct()
                                     .sorted()
                                     .toList();
    // The filter runs once, with the first caller's authentication, and its result is served to
    // every later caller with the same scope set. The supplier is read only here, so tools
    // supplied later stay unlisted until clear().
    return cache.computeIfAbsent(key, k -> {
      List<McpSchema.Tool> tools = toolsSupplier.get().stream()
                                                .filter(t -> toolService.isScopeAllowedTool(t.name(), authentication))
                                                .toList();
      return Mono.just(McpSchema.ListToolsResult.builder(tools).build());
    }).map(this::withoutSwitchedOffTools);
  }

  /** Drops the cached listings: the next {@link #list(Authentication)} recomputes them. */
  public void clear() {
    cache.clear();
  }

  /**
   * Applied on every call atop the cache, so a tool switched off after its listing was cached is no longer listed.
   */
  private McpSchema.ListToolsResult withoutSwitchedOffTools(McpSchema.ListToolsResult result) {
    // This is read on every call, so switching a tool on or off takes effect without clearing the
    // cache.
    Set<String> switchedOff = toolService.getDisabledToolNames();
    return McpSchema.ListToolsResult.builder(result.tools()
                                                   .stream()
                                                   .filter(t -> !switchedOff.contains(t.name()))
                                                   .toList())
                                    .build();
  }
}
