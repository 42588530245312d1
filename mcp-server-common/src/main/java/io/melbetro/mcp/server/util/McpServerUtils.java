/*
 * Adapts a Spring AI tool callback into an MCP synchronous tool specification: the tool's name,
 * description, parsed input schema and, for a SimpleToolDefinition, its annotations. The handler
 * installs the conversation state the transport stored in the exchange's context and runs the
 * callback with the arguments as JSON. It turns IllegalArgumentException and IllegalStateException
 * into tool-error results and lets other failures propagate.
 */
package io.melbetro.mcp.server.util;

import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;

import org.exoplatform.services.security.ConversationState;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.tool.execution.ToolExecutionException;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * Serves tool callbacks over MCP.
 */
public final class McpServerUtils {

  private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();

  private McpServerUtils() {
  }

  /**
   * @return the MCP tool of the callback, whose calls run it as the caller: with the conversation state that the
   *         transport took from the request on the thread that runs it. A refused call ({@link IllegalArgumentException}
   *         or {@link IllegalStateException}) answers a tool error carrying its message.
   */
  public static McpServerFeatures.SyncToolSpecification toSyncToolSpecification(ToolCallback toolCallback) {
    ToolDefinition definition = toolCallback.getToolDefinition();
    // The schema text is parsed into a map because the MCP tool takes it as an object, so invalid
    // schema JSON fails here, when the specification is built, not at a call.
    McpSchema.Tool tool = McpSchema.Tool.builder()
                                        .name(definition.name())
                                        .description(definition.description())
                                        .inputSchema(JSON_MAPPER.readValue(definition.inputSchema(),
                                                                           new TypeReference<Map<String, Object>>() {
                                                                           }))
                                        .annotations(definition instanceof SimpleToolDefinition simple ? simple.getAnnotations() : null)
                                        .build();
    // Definitions of any other type get no annotations.
    return new McpServerFeatures.SyncToolSpecification(tool, (exchange, request) -> call(toolCallback, exchange, request));
  }

  private static McpSchema.CallToolResult call(ToolCallback toolCallback,
                                               McpSyncServerExchange exchange,
                                               McpSchema.CallToolRequest request) {
    // The previous state is kept so that finally can restore it, because the handler runs on the
    // request's thread and the caller's state must not outlive the call there.
    ConversationState previous = ConversationState.getCurrent();
    ConversationState.setCurrent((ConversationState) exchange.transportContext().get(ConversationState.class.getName()));
    try {
      // Absent arguments are sent as {} so the callback always gets a JSON object.
      String result = toolCallback.call(JSON_MAPPER.writeValueAsString(request.arguments() == null ? Map.of() : request.arguments()));
      return McpSchema.CallToolResult.builder().addTextContent(result).build();
    } catch (RuntimeException e) {
      // MethodToolCallback wraps a method's failure in ToolExecutionException; unwrapping it lets
      // an IllegalArgumentException thrown by the tool method count as a refusal.
      Throwable cause = e instanceof ToolExecutionException && e.getCause() != null ? e.getCause() : e;
      if (cause instanceof IllegalArgumentException || cause instanceof IllegalStateException) {
        return McpSchema.CallToolResult.builder().addTextContent(cause.getMessage()).isError(true).build();
      }
      // Every other failure is rethrown for the MCP server to report.
      throw e;
    } finally {
      ConversationState.setCurrent(previous);
    }
  }
}
