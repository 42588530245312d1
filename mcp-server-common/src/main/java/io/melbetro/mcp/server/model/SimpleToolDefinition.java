package io.melbetro.mcp.server.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.modelcontextprotocol.spec.McpSchema;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.ai.tool.definition.ToolDefinition;

import tools.jackson.databind.JsonNode;

/**
 * A tool as ai-tool-definitions.json declares it: its name, description, input schema, MCP annotations and space scope.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleToolDefinition implements ToolDefinition {

  private String                     name;

  private String                     description;

  /** The JSON schema of the arguments, as JSON text. */
  private String                     inputSchema;

  private McpSchema.ToolAnnotations  annotations;

  @JsonProperty("space_scope")
  private SpaceScopeDeclaration      spaceScope;

  @JsonProperty("input_schema")
  public void setInputSchema(JsonNode inputSchema) {
    this.inputSchema = inputSchema.toString();
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String description() {
    return description;
  }

  @Override
  public String inputSchema() {
    return inputSchema;
  }
}
