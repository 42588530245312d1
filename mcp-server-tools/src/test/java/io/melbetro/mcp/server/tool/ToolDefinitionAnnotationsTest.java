/*
 * Checks the MCP annotations in the bundled tool definitions resource against two rules. The tools
 * array is read once into a shared static field before any test runs, and both tests iterate over
 * it. One test builds the set of allowed keys by reflecting over the JSON names on the
 * ToolAnnotations record and rejects any tool key outside that set. The other collects the tools
 * whose readOnlyHint is false and requires that set to equal WRITE_TOOLS exactly.
 */
package io.melbetro.mcp.server.tool;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.modelcontextprotocol.spec.McpSchema;

import java.io.InputStream;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Pins the MCP {@code annotations} hints directly in the tool definitions
 * file: every entry of <code>ai-tool-definitions.json</code>.
 * <ul>
 *   <li>every annotations key must be a property known to
 *       {@code ToolAnnotations};</li>
 *   <li>it pins which tools declare {@code readOnlyHint=false}.</li>
 * </ul>
 */
@SuppressWarnings("deprecation")
class ToolDefinitionAnnotationsTest {

  // The tools expected to declare readOnlyHint=false. Keeping the set
  // explicit pins the split against silent reclassification.
  private static final Set<String> WRITE_TOOLS =
      Set.of("start_upload", "create_space", "update_space_settings",
             "invite_users_to_space", "remove_users_from_space",
             "set_user_role_in_space", "remove_user_role_in_space",
             "create_activity", "update_activity", "delete_activity",
             "pin_activity", "unpin_activity", "create_activity_comment",
             "update_comment", "share_activity_to_space",
             "like_the_activity", "unlike_the_activity",
             "add_content_to_category", "remove_content_from_category",
             "mark_notification_read", "mark_all_notifications_read", "hide_notification",
             "set_notification_channel_enabled", "set_notification_plugin_enabled",
             "mute_space_notifications",
             "send_connection_request", "accept_connection_request",
             "refuse_connection_request", "remove_connection",
             "update_my_profile", "add_work_experience", "update_work_experience",
             "remove_work_experience", "set_profile_field_visibility",
             "join_space", "request_to_join_space", "cancel_join_request",
             "leave_space", "accept_space_invitation",
             "decline_space_invitation", "accept_space_join_request",
             "decline_space_join_request", "delete_space",
             "set_my_language", "set_my_timezone", "set_my_status",
             "add_to_favorites", "remove_from_favorites", "create_activity_with_image",
             "attach_image_to_activity", "create_activity_comment_with_image",
             "attach_image_to_comment",
             "set_my_avatar", "set_my_banner", "set_space_avatar", "set_space_banner",
             "remove_image_from_activity", "remove_image_from_comment",
             "publish_scheduled_activity_now");

  /**
   * Written once by readDefinitions and only read by the tests, so neither test may modify it.
   */
  private static JsonNode tools;

  @BeforeAll
  static void readDefinitions() throws Exception {
    try (InputStream in =
             ToolDefinitionAnnotationsTest.class.getResourceAsStream("/ai-tool-definitions.json")) {
      // If the document has no tools key, path returns a missing node rather than null, so the
      // assertion below still runs and fails.
      tools = new ObjectMapper().readTree(in).path("tools");
    }
    // An absent or empty tools array fails here, so neither test can pass by looping over nothing.
    Assertions.assertFalse(tools.isEmpty());
  }

  @Test
  void everyAnnotationsKeyIsAToolAnnotationsProperty() {
    // Keys are collected from the @JsonProperty names on the record accessors, not from the Java
    // component names. Components without that annotation are filtered out, so only JSON-visible
    // properties are allowed.
    var declaredKeys = Arrays.stream(McpSchema.ToolAnnotations.class.getRecordComponents())
                             .map(RecordComponent::getAccessor)
                             .map(accessor -> accessor.getAnnotation(JsonProperty.class))
                             .filter(Objects::nonNull)
                             .map(JsonProperty::value)
                             .collect(Collectors.toSet());
    // Confirms the reflection found the JSON names at all. Without this check, a failed lookup
    // would blame every tool's keys instead of pointing at the reflection step.
    Assertions.assertTrue(declaredKeys.contains("readOnlyHint"),
               "ToolAnnotations' properties not read: " + declaredKeys);

    for (JsonNode tool : tools) {
      var annotations = tool.path("annotations");
      // A tool with no annotations yields a missing node, which is not an object, so every tool
      // must declare annotations.
      Assertions.assertTrue(annotations.isObject(),
                 tool.path("name").asString() + " declares no annotations");
      annotations.propertyNames()
                 .forEach(key -> Assertions.assertTrue(declaredKeys.contains(key),
                                            tool.path("name").asString()
                                                + " declares an annotations key ToolAnnotations does not know: "
                                                + key));
    }
  }

  @Test
  void theWriteToolsAndOnlyThemDeclareReadOnlyHintFalse() {
    Set<String> declaredWrites = new HashSet<>();
    for (JsonNode tool : tools) {
      // The chained path tolerates missing annotations. A missing or non-boolean value then fails
      // the check below.
      var readOnlyHint = tool.path("annotations").path("readOnlyHint");
      Assertions.assertTrue(readOnlyHint.isBoolean(),
                 tool.path("name").asString() + " declares no boolean readOnlyHint");
      // Only an explicit false counts as a write tool, and a true value is left out.
      if (!readOnlyHint.booleanValue()) {
        declaredWrites.add(tool.path("name").asString());
      }
    }
    // Set equality fails both when a listed write tool is missing and when an unlisted tool
    // declares false. Duplicate tool names collapse into one entry in the HashSet.
    Assertions.assertEquals(WRITE_TOOLS, declaredWrites);
  }

}
