/*
 * Checks that the tool schemas in ai-tool-definitions.json stay in step with the Java methods of
 * four tool classes, for the upload tools and for the image tools that take an upload id. Schema
 * property names are turned to camelCase and must equal the method's parameter names exactly. That
 * comparison needs parameter names kept in the compiled classes, since otherwise reflection
 * reports arg0, arg1 and so on. Approval and read-only flags are then checked per tool.
 */
package io.melbetro.mcp.server.tool;

import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toMap;
import static org.assertj.core.api.Assertions.assertThat;

import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.util.McpToolUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

/**
 * Checks that the declared schemas and the Java implementations never drift
 * apart: the upload tools, and the image tools that read an
 * {@code uploadId}.
 */
class UploadToolDefinitionsTest {

  /**
   * Tool names in snake_case, matching both the definition names and toSnakeCase of the method
   * names.
   */
  private static final Set<String> TOOLS = Set.of("start_upload",
                                                  "get_upload",
                                                  "create_activity_with_image",
                                                  "attach_image_to_activity",
                                                  "create_activity_comment_with_image",
                                                  "attach_image_to_comment",
                                                  "set_my_avatar",
                                                  "set_my_banner",
                                                  "set_space_avatar",
                                                  "set_space_banner");

  @Test
  void theUploadAndImageToolsBindEveryArgument() {
    // toMap throws if two definitions share a name, so duplicate names fail the test.
    Map<String, SimpleToolDefinition> definitions =
        McpToolUtils.parseToolDefinitions(getClass().getClassLoader().getResource("ai-tool-definitions.json"))
                    .stream()
                    .collect(toMap(SimpleToolDefinition::getName, identity()));
    Map<String, Method> methods = publicToolMethods();

    TOOLS.forEach(name -> {
      assertThat(definitions).as(name).containsKey(name);
      assertThat(methods).as(name).containsKey(name);

      // For example, a schema property upload_id becomes uploadId before it is compared with the
      // parameters.
      Set<String> properties = schemaProperties(definitions.get(name)).stream()
                                                                     .map(McpToolUtils::toCamelCase)
                                                                     .collect(Collectors.toSet());
      Set<String> parameters = Arrays.stream(methods.get(name).getParameters())
                                     .map(Parameter::getName)
                                     .collect(Collectors.toSet());

      // Exactly, not a subset either way.
      assertThat(parameters).as(name).isEqualTo(properties);

      // Only start_upload and get_upload end with "_upload".
      if (name.endsWith("_upload")) {
        // The upload tools take no uploadId of their own to check.
        return;
      }
      // The image tools read an upload instead of being sent the image, and they
      // must be gated: that upload carries a user's file.
      assertThat(parameters).as(name).contains("uploadId");
      // Each image tool must take an uploadId and must require approval.
      assertThat(definitions.get(name).isRequireApproval()).as(name).isTrue();
    });

    // start_upload is a gated write tool; get_upload only reports a status and is
    // neither gated nor a write.
    assertThat(definitions.get("start_upload").isRequireApproval()).isTrue();
    assertThat(definitions.get("start_upload").getAnnotations().readOnlyHint()).isFalse();

    assertThat(definitions.get("get_upload").isRequireApproval()).isFalse();
    assertThat(definitions.get("get_upload").getAnnotations().readOnlyHint()).isTrue();
  }

  /**
   * Maps every public, non-synthetic declared method of the tool classes to its snake_case name.
   * When two methods share a name, the first one seen is kept.
   */
  private static Map<String, Method> publicToolMethods() {
    return List.of(ActivityMcpTool.class, UserMcpTool.class, SpaceMcpTool.class, UploadMcpTool.class)
               .stream()
               .flatMap(type -> Arrays.stream(type.getDeclaredMethods()))
               .filter(method -> Modifier.isPublic(method.getModifiers()) && !method.isSynthetic())
               .collect(toMap(method -> McpToolUtils.toSnakeCase(method.getName()),
                              Function.identity(),
                              (first, second) -> first));
  }

  /**
   * Lists only the top-level keys of the input schema's "properties" object; nested properties are
   * not included.
   */
  private static List<String> schemaProperties(SimpleToolDefinition definition) {
    return new ArrayList<>(JsonMapper.builder()
                                     .build()
                                     .readTree(definition.getInputSchema())
                                     .path("properties")
                                     .propertyNames());
  }

}
