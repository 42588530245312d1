/*
 * Turns the tool plugin beans into tool callbacks. Each public method of a plugin's target class
 * whose snake_case name is a defined tool becomes a MethodToolCallback. The callback is wrapped so
 * that each call first passes the space-scope check and then has its argument names converted to
 * camelCase. The wrapper keeps only final fields, so one instance serves every call of its tool.
 */
package io.melbetro.mcp.server.service;

import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.plugin.McpToolPlugin;
import io.melbetro.mcp.server.util.McpToolUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.aop.support.AopUtils;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.tool.method.MethodToolCallback;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * The tool callbacks of the {@link McpToolPlugin} beans: one for each public method that a tool definition names.
 */
@Service
public class McpToolCallbackProviderService {

  private final McpServerToolService          toolService;

  private final McpToolSpaceScopeService      spaceScopeService;

  /**
   * Plugins are looked up in order each time getToolCallbacks runs, not when this service is
   * built.
   */
  private final ObjectProvider<McpToolPlugin> toolPlugins;

  public McpToolCallbackProviderService(McpServerToolService toolService,
                                        McpToolSpaceScopeService spaceScopeService,
                                        ObjectProvider<McpToolPlugin> toolPlugins) {
    this.toolService = toolService;
    this.spaceScopeService = spaceScopeService;
    this.toolPlugins = toolPlugins;
  }

  /**
   * @return a callback for each public method of a tool plugin whose snake_case name is a defined tool
   */
  public List<ToolCallback> getToolCallbacks() {
    List<ToolCallback> toolCallbacks = new ArrayList<>();
    toolPlugins.orderedStream().forEach(plugin -> {
      // The target class is used rather than a proxy's class, so a proxied plugin exposes its own
      // methods. getMethods includes inherited public methods too, so getCurrentUserName is served
      // only if a definition names get_current_user_name.
      for (Method method : AopUtils.getTargetClass(plugin).getMethods()) {
        // Example: startUpload becomes start_upload and is served when the definitions hold that
        // name. Each overload with the same name gets its own callback.
        SimpleToolDefinition definition = toolService.getToolDefinition(McpToolUtils.toSnakeCase(method.getName()));
        if (definition != null) {
          toolCallbacks.add(new MethodToolCallbackWrapper(spaceScopeService,
                                                          definition,
                                                          MethodToolCallback.builder()
                                                                            .toolDefinition(definition)
                                                                            .toolMethod(method)
                                                                            .toolObject(plugin)
                                                                            .build()));
        }
      }
    });
    // Callbacks follow plugin order, then the order getMethods returns, which Java leaves
    // unspecified.
    return toolCallbacks;
  }

  /**
   * Runs a tool method under the space scope of the call's acting identity, with the call's snake_case arguments bound
   * to the method's camelCase parameters.
   */
  public static class MethodToolCallbackWrapper implements ToolCallback {

    private static final JsonMapper        JSON_MAPPER = JsonMapper.builder().build();

    private final McpToolSpaceScopeService spaceScopeService;

    private final SimpleToolDefinition     toolDefinition;

    private final MethodToolCallback       delegate;

    public MethodToolCallbackWrapper(McpToolSpaceScopeService spaceScopeService,
                                     SimpleToolDefinition toolDefinition,
                                     MethodToolCallback delegate) {
      this.spaceScopeService = spaceScopeService;
      // This definition is the one returned by getToolDefinition and the one the space-scope check
      // reads.
      this.toolDefinition = toolDefinition;
      this.delegate = delegate;
    }

    @Override
    public ToolDefinition getToolDefinition() {
      return toolDefinition;
    }

    /**
     * @throws io.melbetro.mcp.server.model.SpaceScopeRefusedException when the call may not run under the acting
     *           identity's space scope
     */
    @Override
    public String call(String toolInput) {
      // The check runs before any renaming, so the declaration's argument names are matched in
      // snake_case. It may return the input with the space filled in, and that returned text is
      // what reaches the method.
      String input = spaceScopeService.enforce(toolDefinition.getName(),
                                               toolDefinition,
                                               toolInput,
                                               McpToolUtils.getCurrentActingIdentity());
      ObjectNode arguments = JSON_MAPPER.createObjectNode();
      // Null or blank input is read as an empty object. Only top-level names are renamed, so
      // {"upload_id":"a"} becomes {"uploadId":"a"} while nested objects keep their keys.
      JSON_MAPPER.readTree(input == null || input.isBlank() ? "{}" : input)
                 .properties()
                 .forEach(argument -> arguments.set(McpToolUtils.toCamelCase(argument.getKey()), argument.getValue()));
      // The delegate binds the renamed arguments to the method's parameters and runs it.
      return delegate.call(JSON_MAPPER.writeValueAsString(arguments));
    }
  }
}
