package io.melbetro.mcp.server.config;

import io.melbetro.mcp.server.service.McpServerToolService;
import io.melbetro.mcp.server.service.McpToolCallbackProviderService;
import io.melbetro.mcp.server.service.McpToolListingCache;
import io.melbetro.mcp.server.util.McpServerUtils;
import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;

import java.util.List;
import java.util.Map;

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

/**
 * The MCP server over streamable HTTP: the transport, the tools of the tool plugins, their listing through
 * {@link McpToolListingCache}. Spring AI's server auto-configuration builds the server from these.
 */
@Configuration
public class McpServerConfiguration {

  /**
   * Each request's context carries the caller: its authentication, for the listing, and its conversation state, for the
   * calls.
   */
  @Bean
  public WebMvcStreamableServerTransportProvider mcpTransportProvider(@Value("${spring.ai.mcp.server.streamable-http.mcp-endpoint:/mcp}") String mcpEndpoint) {
    return WebMvcStreamableServerTransportProvider.builder()
                                                  .mcpEndpoint(mcpEndpoint)
                                                  .contextExtractor(request -> McpTransportContext.create(Map.of(Authentication.class.getName(),
                                                                                                                 SecurityContextHolder.getContext()
                                                                                                                                      .getAuthentication(),
                                                                                                                 ConversationState.class.getName(),
                                                                                                                 ConversationState.getCurrent())))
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
  public McpSyncServerCustomizer mcpToolListing(McpToolListingCache mcpToolListingCache) {
    return server -> server.immediateExecution(true)
                           .addToolFilter((context, tool) -> mcpToolListingCache.list((Authentication) context.get(Authentication.class.getName()))
                                                                                .block()
                                                                                .tools()
                                                                                .stream()
                                                                                .anyMatch(listed -> listed.name().equals(tool.name())));
  }
}
