package io.melbetro.mcp.server.config;

import io.melbetro.mcp.server.service.McpServerToolService;
import io.melbetro.mcp.server.service.McpToolCallbackProviderService;
import io.melbetro.mcp.server.service.McpToolListingCache;
import io.melbetro.mcp.server.util.McpServerUtils;
import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.exoplatform.services.security.ConversationState;
import org.springframework.ai.mcp.customizer.McpSyncServerCustomizer;
import org.springframework.ai.mcp.server.webmvc.transport.WebMvcStreamableServerTransportProvider;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.ServerResponse;

import reactor.core.publisher.Mono;

/**
 * The MCP server over streamable HTTP: the transport, the tools of the tool plugins, their listing through
 * {@link McpToolListingCache}. Spring AI's server auto-configuration builds the server from these.
 */
@Configuration
public class McpServerConfiguration {

  /** The context key of the names of the tools listed to the caller, computed once per request when first asked. */
  private static final String LISTED_TOOLS = "listedTools";

  /**
   * Each request's context carries the caller: the tools listed to it, for the listing, and its conversation state, for
   * the calls.
   */
  @Bean
  public WebMvcStreamableServerTransportProvider mcpTransportProvider(@Value("${spring.ai.mcp.server.streamable-http.mcp-endpoint:/mcp}") String mcpEndpoint,
                                                                      McpToolListingCache mcpToolListingCache) {
    return WebMvcStreamableServerTransportProvider.builder()
                                                  .mcpEndpoint(mcpEndpoint)
                                                  .contextExtractor(request -> {
                                                    Authentication caller = SecurityContextHolder.getContext().getAuthentication();
                                                    Mono<Set<String>> listedTools = Mono.defer(() -> mcpToolListingCache.list(caller))
                                                                                        .map(listing -> listing.tools()
                                                                                                               .stream()
                                                                                                               .map(McpSchema.Tool::name)
                                                                                                               .collect(Collectors.toSet()))
                                                                                        .cache();
                                                    return McpTransportContext.create(Map.of(LISTED_TOOLS,
                                                                                             listedTools,
                                                                                             ConversationState.class.getName(),
                                                                                             ConversationState.getCurrent()));
                                                  })
                                                  .build();
  }

  @Bean
  public RouterFunction<ServerResponse> mcpRouterFunction(WebMvcStreamableServerTransportProvider mcpTransportProvider) {
    return mcpTransportProvider.getRouterFunction();
  }

  @Bean
  public List<McpServerFeatures.SyncToolSpecification> mcpToolSpecifications(McpToolCallbackProviderService toolCallbackProvider) {
    return toolCallbackProvider.getToolCallbacks().stream().map(McpServerUtils::toSyncToolSpecification).toList();
  }

  /** Lists the tools the server holds. */
  @Bean
  public McpToolListingCache mcpToolListingCache(McpServerToolService toolService, ObjectProvider<McpSyncServer> mcpSyncServer) {
    return new McpToolListingCache(toolService, () -> mcpSyncServer.getObject().listTools());
  }

  /**
   * Tools run on the request's thread, as Spring AI's servlet customizer, which this one replaces, has them; and a tool is
   * listed to a caller when {@link McpToolListingCache} lists it for the caller's authentication.
   */
  @Bean
  @Primary
  @SuppressWarnings("unchecked")
  public McpSyncServerCustomizer mcpToolListing() {
    return server -> server.immediateExecution(true)
                           .addToolFilter((context, tool) -> ((Mono<Set<String>>) context.get(LISTED_TOOLS)).block()
                                                                                                            .contains(tool.name()));
  }
}
