/*
 * Starts the whole application on a random port and drives it through a real MCP client over
 * streamable HTTP, each client with its own bearer token. The first test checks tool listing by
 * token, a search, a refused call, an upload finished by running the returned curl command in a
 * shell, and a tool switched off in the platform settings while both clients stay connected. The
 * second calls the application's space-scope service directly, with tool definitions built in the
 * test, against the default data.
 */
package io.melbetro.ai.mcp.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.melbetro.mcp.server.constant.Origin;
import io.melbetro.mcp.server.model.ActingIdentity;
import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.model.SpaceScopeDeclaration;
import io.melbetro.mcp.server.model.SpaceScopeRefusedException;
import io.melbetro.mcp.server.service.McpToolSpaceScopeService;
import io.melbetro.spring.kernel.InMemoryPlatform;
import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.TextContent;
import io.modelcontextprotocol.spec.McpSchema.Tool;
import io.modelcontextprotocol.spec.McpSchema.ToolAnnotations;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.exoplatform.commons.api.settings.SettingValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The application started with the platform stand-in and its default data, used as john.
 */
@SpringBootTest(classes = McpServerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class McpServerApplicationTest {

  /**
   * Holds the random port the server was started on; client builds the endpoint URL from it.
   */
  @LocalServerPort
  private int              port;

  /**
   * The same platform bean the server reads its settings from, so a setting written here shows in
   * the next listing.
   */
  @Autowired
  private InMemoryPlatform         platform;

  /**
   * The application's own space-scope service, called without the MCP layer, so its checks run
   * against the default data.
   */
  @Autowired
  private McpToolSpaceScopeService spaceScope;

  @Test
  void aClientListsAndCallsTheToolsAsTheSignedInUser(@TempDir Path folder) throws Exception {
    // Both clients are closed by try-with-resources, and each must be initialized before it lists
    // or calls tools.
    try (McpSyncClient reader = client("john-read"); McpSyncClient writer = client("john-write")) {
      reader.initialize();
      writer.initialize();
      // start_upload shows only for the writer, so it is a tool whose read-only hint is false and
      // which needs the write scope; the reader's token reaches only the tools the read scope
      // allows.
      assertThat(names(reader)).containsExactlyInAnyOrder("search_spaces", "get_upload");
      assertThat(names(writer)).containsExactlyInAnyOrder("search_spaces", "start_upload", "get_upload");

      // The hidden space 2 is mary's only
      assertThat(text(writer, "search_spaces", Map.of("query", "dravelin"))).contains("\"space_id\":1",
                                                                                      "\"my_roles\":[\"MEMBER\",\"MANAGER\"]",
                                                                                      "\"space_id\":3")
                                                                            .doesNotContain("\"space_id\":2");
      // Called directly rather than through text, which fails on the error flag; the refusal comes
      // back as a result with isError set, not as an exception.
      CallToolResult refused = writer.callTool(new CallToolRequest("search_spaces", Map.of("query", "~")));
      assertThat(refused.isError()).isTrue();

      // The file's 42 bytes match the size given to start_upload, and get_upload later reports
      // that size.
      Path file = folder.resolve("chart.png");
      Files.write(file, new byte[42]);
      // start_upload answers JSON holding an upload_id and a curl_command with a <path-to-file>
      // placeholder.
      JsonNode link = JsonMapper.builder().build().readTree(text(writer, "start_upload", Map.of("name", "chart.png", "size", 42)));
      // The placeholder is replaced by the temporary file's path, and the command runs in a shell
      // whose output must show the upload done.
      assertThat(curl(link.get("curl_command").asString().replace("<path-to-file>", file.toString()))).contains("\"status\":\"uploaded\"");
      assertThat(text(writer, "get_upload", Map.of("upload_id", link.get("upload_id").asString()))).contains("\"status\":\"uploaded\"",
                                                                                                            "\"size\":42");
      // An id never issued answers a normal result with status unknown, since text asserts that
      // isError is false.
      assertThat(text(writer, "get_upload", Map.of("upload_id", "unknown-id"))).contains("\"status\":\"unknown\"");

      // Switched off in the settings, without a restart
      platform.set("GLOBAL/AI_AGENT/APPLICATION/AI_AGENT_TOOL_DISABLED", "search_spaces", SettingValue.create("true"));
      // The reader loses search_spaces on its next listing, without reconnecting, because the
      // listed tools are worked out again for each request.
      assertThat(names(reader)).containsExactly("get_upload");
    }
  }

  @Test
  void theSpaceScopeCheckAsksTheActivityAndCommentResolvers() {
    ActingIdentity inClientDravelin = new ActingIdentity(Origin.MENTION, 1L);
    SimpleToolDefinition readComment = objectTool(true, "comment_id", "comment");
    // Comment 13 resolves into space 1, so the input passes unchanged; activity 21 is refused
    // because it lies outside that space.
    assertThat(spaceScope.enforce("get_comment", readComment, "{\"comment_id\":13}", inClientDravelin)).isEqualTo("{\"comment_id\":13}");
    assertThatThrownBy(() -> spaceScope.enforce("get_activity", objectTool(true, "activity_id", "activity"), "{\"activity_id\":21}",
                                                inClientDravelin)).isInstanceOf(SpaceScopeRefusedException.class);

    // Activity 11 is john's, 12 is mary's
    SimpleToolDefinition editActivity = objectTool(false, "activity_id", "activity");
    // mayEdit takes a user name rather than an acting identity, and the activity resolver decides
    // for each user and activity.
    assertThat(spaceScope.mayEdit(editActivity, "{\"activity_id\":11}", "john")).isTrue();
    assertThat(spaceScope.mayEdit(editActivity, "{\"activity_id\":12}", "john")).isFalse();
  }

  /**
   * Builds a definition limited through an object argument, whose value the named resolver maps to
   * a space. readOnly decides whether the call counts as a read or a write.
   */
  private static SimpleToolDefinition objectTool(boolean readOnly, String objectArg, String resolver) {
    SpaceScopeDeclaration spaceScope = new SpaceScopeDeclaration();
    spaceScope.setObjectArg(objectArg);
    spaceScope.setResolver(resolver);
    SimpleToolDefinition definition = new SimpleToolDefinition();
    definition.setName("tool");
    // Only the read-only hint is set; the other annotation fields stay null.
    definition.setAnnotations(new ToolAnnotations(null, readOnly, null, null, null, null));
    definition.setSpaceScope(spaceScope);
    return definition;
  }

  /**
   * Each client sends its token as a bearer Authorization header on every request to /mcp.
   */
  private McpSyncClient client(String token) {
    return McpClient.sync(HttpClientStreamableHttpTransport.builder("http://localhost:" + port)
                                                           .endpoint("/mcp")
                                                           .requestBuilder(HttpRequest.newBuilder().header("Authorization", "Bearer " + token))
                                                           .build())
                    .build();
  }

  private static List<String> names(McpSyncClient client) {
    return client.listTools().tools().stream().map(Tool::name).toList();
  }

  /**
   * Fails the test when the tool answers an error, then returns the text of the first content
   * item.
   */
  private static String text(McpSyncClient client, String tool, Map<String, Object> arguments) {
    CallToolResult result = client.callTool(new CallToolRequest(tool, arguments));
    assertThat(result.isError()).as(tool).isFalse();
    return ((TextContent) result.content().getFirst()).text();
  }

  /** Runs the command as a user's shell would, reaching this server directly whatever proxy is set. */
  private static String curl(String command) throws Exception {
    // stderr is merged into stdout, so curl's failures show in the returned output.
    ProcessBuilder shell = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true);
    // Every variable whose name ends in _proxy, in any letter case, is dropped, so http_proxy and
    // HTTPS_PROXY alike are removed.
    shell.environment().keySet().removeIf(name -> name.toLowerCase(Locale.ROOT).endsWith("_proxy"));
    Process curl = shell.start();
    // The whole output is read before waiting, so a full pipe can't stall the process; waitFor
    // then limits the wait to 30 seconds.
    String output = new String(curl.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertThat(curl.waitFor(30, TimeUnit.SECONDS)).isTrue();
    return output;
  }
}
