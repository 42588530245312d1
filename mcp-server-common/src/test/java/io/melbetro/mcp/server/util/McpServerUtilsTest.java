package io.melbetro.mcp.server.util;

import static io.melbetro.mcp.server.util.McpServerUtils.TOOL_METHOD_READ_FAILURE_LOGGED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.mcp.server.service.McpServerToolService;
import io.melbetro.mcp.server.service.McpToolCallbackProviderService.MethodToolCallbackWrapper;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.ImageContent;
import io.modelcontextprotocol.spec.McpSchema.TextContent;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.DefaultToolDefinition;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.tool.method.MethodToolCallback;
import org.springframework.util.MimeType;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

class McpServerUtilsTest {

  private static final String    TOOL_NAME           = "list_things";

  /**
   * Only "query" is required, so the tests can check that the added 'fields' option stays out of
   * "required".
   */
  private static final String    SCHEMA              = """
      {"type":"object",\
      "properties":{"query":{"type":"string"},"limit":{"type":"integer"}},\
      "required":["query"]}""";

  /**
   * The odd run of spaces before "count" and the trailing zero of "score":1.10 would not survive a
   * parse and re-serialization, so the tests that compare this text exactly show that the tool
   * output was passed on unchanged. It carries "used_limit" and "has_more", and those keys make it
   * a list envelope.
   */
  private static final String    ENVELOPE            =
                                          "{\"things\":[{\"id\":1,\"title\":\"a\",\"description\":\"long\"},{\"id\":2,\"title\":\"b\",\"description\":\"longer\"}],"
                                              + "      \"count\":2,\"used_offset\":0,\"used_limit\":2,\"has_more\":true,"
                                              + "\"next_offset\":2,\"score\":1.10}";

  /**
   * A Jackson 3 mapper. It is only used to read back the captured tool input and the projected
   * result, never to build the expected text.
   */
  private static final JsonMapper JSON_MAPPER         = JsonMapper.builder().build();

  @Test
  void listsAToolWithAnOptionalFieldsArgument() {
    // Given
    ToolCallback toolCallback = toolCallback(SCHEMA, "[]");

    // When
    McpServerFeatures.SyncToolSpecification specification = McpServerUtils.toSyncToolSpecification(toolCallback, null);

    // Then: the tool keeps its own arguments, plus the 'fields' option
    Map<String, Object> inputSchema = specification.tool().inputSchema();
    Map<?, ?> properties = (Map<?, ?>) inputSchema.get("properties");
    assertEquals(Set.of("query", "limit", "fields"), properties.keySet());

    Map<?, ?> fields = (Map<?, ?>) properties.get("fields");
    assertEquals("string", fields.get("type"));
    assertEquals("Comma-separated keys to keep in each item; omit for all.",
                 fields.get("description"));

    // And: the 'fields' option is optional
    assertEquals(List.of("query"), inputSchema.get("required"));
  }

  @Test
  void listsAToolWithoutPropertiesWithAFieldsArgument() {
    // Given: a toolCallback without any argument of its own
    ToolCallback toolCallback = toolCallback("{\"type\":\"object\"}", "[]");

    // When
    McpServerFeatures.SyncToolSpecification specification = McpServerUtils.toSyncToolSpecification(toolCallback, null);

    // Then: the 'fields' option still creates the properties
    Map<?, ?> properties = (Map<?, ?>) specification.tool().inputSchema().get("properties");
    assertEquals(Set.of("fields"), properties.keySet());
  }

  @Test
  void keepsTheFieldsArgumentOfAToolThatDeclaresOne() {
    // Given: a tool that takes a `fields` argument of its own
    String ownSchema = "{\"type\":\"object\",\"properties\":{"
        + "\"fields\":{\"type\":\"array\",\"description\":\"the tool's own\"}}}";
    ToolCallback toolCallback = toolCallback(ownSchema, ENVELOPE);

    // When
    McpServerFeatures.SyncToolSpecification specification = McpServerUtils.toSyncToolSpecification(toolCallback, null);

    // Then: the tool's own argument is kept as it is, neither doubled nor
    // replaced and its own description is not overwritten
    Map<?, ?> fields = (Map<?, ?>) ((Map<?, ?>) specification.tool().inputSchema().get("properties"))
                                                                                                     .get("fields");
    assertEquals("the tool's own", fields.get("description"));

    // And: the request projects nothing and the call reaches the tool untouched
    CallToolResult result = call(specification, Map.of("fields", "id"));
    // The tool declares 'fields' itself, so the argument is forwarded instead of being consumed as
    // a projection.
    assertTrue(captureToolInput(toolCallback).contains("\"fields\""));
    assertEquals(ENVELOPE, ((TextContent) result.content().get(0)).text());
  }

  @Test
  void removesTheFieldsArgumentBeforeTheToolRuns() {
    // Given
    ToolCallback toolCallback = toolCallback(SCHEMA, ENVELOPE);
    McpServerFeatures.SyncToolSpecification specification = McpServerUtils.toSyncToolSpecification(toolCallback, null);

    // When: the user narrows the projection to two fields
    Map<String, Object> arguments = new LinkedHashMap<>();
    arguments.put("query", "q");
    arguments.put("limit", 5);
    arguments.put("fields", "id,title");
    call(specification, arguments);

    // Then: the tool only ever sees its own arguments, under their own names
    JsonNode toolInput = JSON_MAPPER.readTree(captureToolInput(toolCallback));
    // 'fields' is taken out of the arguments before the tool input is built. Only "query" and
    // "limit" reach the tool.
    assertEquals(Set.of("query", "limit"), Set.copyOf(toolInput.propertyNames()));
    assertEquals("q", toolInput.get("query").asString());
    assertEquals(5, toolInput.get("limit").asInt());
  }

  @Test
  void projectsTheItemsAndKeepsTheEnvelope() {
    // Given
    ToolCallback toolCallback = toolCallback(SCHEMA, ENVELOPE);
    McpServerFeatures.SyncToolSpecification specification = McpServerUtils.toSyncToolSpecification(toolCallback, null);

    // When: only the id and the title of each item are requested
    CallToolResult result = call(specification, Map.of("query", "q", "fields", " id , title,unknown"));
    assertFalse(result.isError());

    // Then: the paging, counting and scoring keys come through untouched
    String text = ((TextContent) result.content().get(0)).text();
    // And: no re-serialization happened
    assertTrue(text.contains("\"score\":1.10"), text);
    JsonNode projected = JSON_MAPPER.readTree(text);
    assertEquals(Set.of("things", "count", "used_offset", "used_limit", "has_more", "next_offset", "score"),
                 Set.copyOf(projected.propertyNames()));
    assertEquals(2, projected.get("count").asInt());
    assertEquals(true, projected.get("has_more").asBoolean());
    assertEquals(2, projected.get("next_offset").asInt());

    // And: only the requested fields remain on each item
    assertEquals(2, projected.get("things").size());
    for (JsonNode item : projected.get("things")) {
      assertEquals(Set.of("id", "title"), Set.copyOf(item.propertyNames()));
    }
  }

  @Test
  void leavesTheListsOfASingleItemUntouched() {
    // Given: a tool returning a single project, whose JSON carries lists of its own
    String project =
                   "{\"id\":2,\"name\":\"Board\",\"allowed_status_list\":[{\"id\":1,\"name\":\"ToDo\"},{\"id\":2,\"name\":\"Done\"}],"
                       + "\"allowed_label_list\":[{\"id\":3,\"color\":\"red\"}],\"managers\":[\"root\"]}";
    ToolCallback toolCallback = toolCallback(SCHEMA, project);
    McpServerFeatures.SyncToolSpecification specification = McpServerUtils.toSyncToolSpecification(toolCallback, null);

    // When
    CallToolResult result = call(specification, Map.of("query", "q", "fields", "name"));

    // Then: the result is returned as it is rather than stripped of lists of objects
    assertEquals(project, ((TextContent) result.content().get(0)).text());

    // And: projecting such object directly leaves it untouched too
    assertSame(project, McpServerUtils.projectFields(project, Set.of("name")));
  }

  @Test
  void projectsTheItemsOfAnEnvelopeCarryingOneEnvelopeKey() {
    // Given: a paging envelope carrying a single envelope key
    String projected = McpServerUtils.projectFields("{\"tasks\":[{\"id\":1,\"title\":\"a\"}],\"used_limit\":20}",
                                                    Set.of("id"));

    // Then: the items are projected down to the requested fields
    assertEquals("{\"tasks\":[{\"id\":1}],\"used_limit\":20}", projected);
  }

  @Test
  void leavesAnObjectWithoutListEnvelopeKeyUntouched() {
    // Given: objects carrying a list of objects beside keys that do not make
    // them a list envelope
    String notePart =
                    "{\"note_id\":1,\"breadcrumb\":[{\"id\":1,\"title\":\"a\"}],\"next_offset\":40000}";
    String counted = "{\"labels\":[{\"id\":1,\"title\":\"a\"}],\"count\":1,\"used_offset\":0}";

    // Then: they are returned as they are
    assertSame(notePart, McpServerUtils.projectFields(notePart, Set.of("id")));
    assertSame(counted, McpServerUtils.projectFields(counted, Set.of("id")));
  }

  @Test
  void readsTheToolMethodOfACallback() {
    // Given
    MethodToolCallbackWrapper toolCallback = (MethodToolCallbackWrapper) toolCallback(SCHEMA, "[]", "getThing");

    // Then: the method of the MethodToolCallback the callback delegates to
    assertEquals(toolMethod("getThing"), McpServerUtils.getToolMethod(toolCallback));

    // And: the method of a MethodToolCallback itself
    MethodToolCallback delegate = MethodToolCallback.builder()
                                                    .toolDefinition(toolCallback.getToolDefinition())
                                                    .toolMethod(toolMethod("getThing"))
                                                    .toolObject(new Tools())
                                                    .build();
    assertEquals(toolMethod("getThing"), McpServerUtils.getToolMethod(delegate));

    // And: the absence of a method for any other one
    assertEquals(null, McpServerUtils.getToolMethod(mock(ToolCallback.class)));
  }

  @Test
  void warnsOnceWhenTheToolMethodCanNotBeRead() {
    // Given: the logger and a reset of the once-only guard
    Logger logger = (Logger) LoggerFactory.getLogger(McpServerUtils.class);
    ListAppender<ILoggingEvent> appender = new ListAppender<>();
    appender.start();
    logger.addAppender(appender);
    // The once-only guard is static and outlives each test. Without this reset, a warning logged
    // earlier in the same JVM would leave it set, and the count below would be 0.
    TOOL_METHOD_READ_FAILURE_LOGGED.set(false);
    try {
      // When: the method of a callback can not be read
      assertEquals(null, McpServerUtils.getToolMethod(new UnreadableToolCallback()));
      assertEquals(null, McpServerUtils.getToolMethod(new UnreadableToolCallback()));

      // Then: the failure is warned of once only
      assertEquals(1, appender.list.stream().filter(event -> event.getLevel() == Level.WARN).count());
    } finally {
      // Detach the appender so that it does not keep collecting events from later tests.
      logger.detachAppender(appender);
    }
  }

  @Test
  void offersFieldsOnAListOfObjectsOnly() {
    // Then: a list or an array of scalars is not projectable
    assertEquals(Set.of("query", "limit"), listedProperties(toolCallback(SCHEMA, "[]", "listNames")));
    assertEquals(Set.of("query", "limit"), listedProperties(toolCallback(SCHEMA, "[]", "listCodes")));

    // And: a list of objects is, whether typed or raw, but not an array of scalars
    assertEquals(Set.of("query", "limit", "fields"), listedProperties(toolCallback(SCHEMA, "[]", "listThingItems")));
    // A raw List gives no element type, and it is still treated as a list of objects.
    assertEquals(Set.of("query", "limit", "fields"), listedProperties(toolCallback(SCHEMA, "[]", "listRawItems")));
    // Arrays of scalars, including primitive arrays, are never list types.
    assertFalse(McpServerUtils.isListType(String[].class));
    assertFalse(McpServerUtils.isListType(int[].class));
    assertTrue(McpServerUtils.isListType(toolMethod("listThingItems").getGenericReturnType()));
  }

  @Test
  void projectsTheItemsOfATopLevelArray() {
    // When
    String projected =
                     McpServerUtils.projectFields("[{\"id\":1,\"title\":\"a\"},{\"id\":2,\"title\":\"b\"},\"text\"]",
                                                  Set.of("id"));

    // Then: the items are projected, with anything else left untouched
    assertEquals("[{\"id\":1},{\"id\":2},\"text\"]", projected);
  }

  @Test
  void returnsTheResultAsIsWithoutFields() {
    // Given
    ToolCallback toolCallback = toolCallback(SCHEMA, ENVELOPE);
    McpServerFeatures.SyncToolSpecification specification = McpServerUtils.toSyncToolSpecification(toolCallback, null);

    // When
    CallToolResult result = call(specification, Map.of("query", "q"));

    // Then: nothing is re-parsed, re-serialized nor stripped of its precision
    assertEquals(ENVELOPE, ((TextContent) result.content().get(0)).text());
  }

  @Test
  void leavesAnyOtherResultUntouched() {
    // Given: only a list of objects is stripped of the fields beneath the
    // requested ones
    Set<String> fields = Set.of("id");
    // Plain text, a JSON string, truncated JSON, JSON followed by extra text, and a single object
    // all fail to qualify as a list of objects.
    String text = "Activity deleted";
    String quoted = "\"a JSON string\"";
    String truncated = "{\"things\":[{\"id\":1,\"title\":\"a\"}";
    String trailing = "{\"things\":[{\"id\":1,\"title\":\"a\"}]} and more";
    String single = "{\"id\":1,\"title\":\"a\"}";

    // Then: any other result is returned as it is, untouched
    assertSame(text, McpServerUtils.projectFields(text, fields));
    assertSame(quoted, McpServerUtils.projectFields(quoted, fields));
    assertSame(truncated, McpServerUtils.projectFields(truncated, fields));
    assertSame(trailing, McpServerUtils.projectFields(trailing, fields));
    assertSame(single, McpServerUtils.projectFields(single, fields));
  }

  @Test
  void leavesAnImageResultUntouched() {
    // Given: a tool returning a base64 image
    String base64 = "iVBORw0KGgo=";
    // With an image MIME type the result is base64 data, and a 'fields' argument must not alter
    // it.
    ToolCallback toolCallback = toolCallback(SCHEMA, base64);
    McpServerFeatures.SyncToolSpecification specification =
                                                          McpServerUtils.toSyncToolSpecification(toolCallback,
                                                                                                 MimeType.valueOf("image/png"));

    // When: the call asks for fields
    CallToolResult result = call(specification, Map.of("query", "q", "fields", "id"));

    // Then: the image is returned as it is
    ImageContent image = (ImageContent) result.content().get(0);
    assertEquals(base64, image.data());
  }

  @Test
  void listsAToolAnsweringASingleItemWithoutFieldsArgument() {
    // Given: a single item arrives as an object too, but a object is not
    // projectable
    ToolCallback toolCallback = toolCallback(SCHEMA, ENVELOPE, "getThing");
    McpServerFeatures.SyncToolSpecification specification = McpServerUtils.toSyncToolSpecification(toolCallback, null);

    // Then: no 'fields' option is offered
    Map<?, ?> properties = (Map<?, ?>) specification.tool().inputSchema().get("properties");
    assertEquals(Set.of("query", "limit"), properties.keySet());

    // And: a call requesting fields is forwarded untouched
    CallToolResult result = call(specification, Map.of("query", "q", "fields", "id"));
    assertTrue(captureToolInput(toolCallback).contains("\"fields\""));
    assertEquals(ENVELOPE, ((TextContent) result.content().get(0)).text());
  }

  @Test
  void listsAToolOfAnUnknownMethodWithoutFieldsArgument() {
    // Given: the method of the callback can not be determined
    ToolCallback toolCallback = mock(ToolCallback.class);
    when(toolCallback.getToolDefinition()).thenReturn(DefaultToolDefinition.builder()
                                                                           .name(TOOL_NAME)
                                                                           .description("Lists things")
                                                                           .inputSchema(SCHEMA)
                                                                           .build());

    // When
    McpServerFeatures.SyncToolSpecification specification = McpServerUtils.toSyncToolSpecification(toolCallback, null);

    // Then: no list can be identified, and nothing is added, nor stripped
    Map<?, ?> properties = (Map<?, ?>) specification.tool().inputSchema().get("properties");
    assertEquals(Set.of("query", "limit"), properties.keySet());
    assertFalse(McpServerUtils.returnsList(toolCallback));
  }

  @Test
  void tellsAListTypeFromASingleItemType() {
    // Then: arrays of objects and lists are list types
    assertTrue(McpServerUtils.isListType(Thing[].class));
    assertTrue(McpServerUtils.isListType(List.class));

    // And: so are types carrying a list or a paging key, annotated, inherited
    // or named as such
    assertTrue(McpServerUtils.isListType(ThingCollection.class));
    assertTrue(McpServerUtils.isListType(ThingPage.class));
    assertTrue(McpServerUtils.isListType(SubThingPage.class));
    assertTrue(McpServerUtils.isListType(UnannotatedPage.class));

    // But: neither a single item nor anything else
    assertFalse(McpServerUtils.isListType(Thing.class));
    assertFalse(McpServerUtils.isListType(String.class));
    assertFalse(McpServerUtils.isListType(void.class));
  }

  @Test
  void parsesTheRequestedFields() {
    // The values an AI assistant can send: a comma-separated string
    assertEquals(Set.of("id", "title"), McpServerUtils.parseFields(" id,, title ,"));

    // And: an array of strings deserialized from the JSON of the request
    assertEquals(Set.of("id", "title"), McpServerUtils.parseFields(List.of("id", " title")));

    // And: anything without a usable name gives no field
    assertTrue(McpServerUtils.parseFields(null).isEmpty());
    assertTrue(McpServerUtils.parseFields(" , ").isEmpty());
    // A value that is neither a string nor a list gives no fields rather than an error.
    assertTrue(McpServerUtils.parseFields(12).isEmpty());
  }

  private static ToolCallback toolCallback(String inputSchema, String result) {
    return toolCallback(inputSchema, result, "listThings");
  }

  private static ToolCallback toolCallback(String inputSchema, String result, String methodName) {
    ToolDefinition toolDefinition = DefaultToolDefinition.builder()
                                                         .name(TOOL_NAME)
                                                         .description("Lists things")
                                                         .inputSchema(inputSchema)
                                                         .build();

    MethodToolCallback methodToolCallback = MethodToolCallback.builder()
                                                              .toolDefinition(toolDefinition)
                                                              .toolMethod(toolMethod(methodName))
                                                              .toolObject(new Tools())
                                                              .build();
    // A spy, so that getToolDefinition and call can be stubbed while the wrapper keeps its real
    // delegate. getToolMethod reads the method from that delegate. The service is a mock and the
    // other constructor arguments are null, which is enough for these tests.
    MethodToolCallbackWrapper toolCallback =
                                           spy(new MethodToolCallbackWrapper(mock(McpServerToolService.class),
                                                                             null,
                                                                             null,
                                                                             null,
                                                                             null,
                                                                             methodToolCallback));
    // doReturn is used because, on a spy, when(...) would run the real method while the stub is
    // being set up.
    doReturn(toolDefinition).when(toolCallback).getToolDefinition();
    // Only the two-argument overload is stubbed. captureToolInput verifies that same overload, so
    // the call handler is expected to pass a ToolContext.
    doReturn(result).when(toolCallback).call(anyString(), any(ToolContext.class));
    return toolCallback;
  }

  private static Set<?> listedProperties(ToolCallback toolCallback) {
    McpServerFeatures.SyncToolSpecification specification = McpServerUtils.toSyncToolSpecification(toolCallback, null);
    return ((Map<?, ?>) specification.tool().inputSchema().get("properties")).keySet();
  }

  private static CallToolResult call(McpServerFeatures.SyncToolSpecification specification, Map<String, Object> arguments) {
    return specification.callHandler()
                        .apply(mock(McpSyncServerExchange.class), new CallToolRequest(TOOL_NAME, arguments));
  }

  private static String captureToolInput(ToolCallback toolCallback) {
    ArgumentCaptor<String> toolInput = ArgumentCaptor.forClass(String.class);
    // verify requires exactly one call to the tool.
    verify(toolCallback).call(toolInput.capture(), any(ToolContext.class));
    return toolInput.getValue();
  }

  /**
   * Picks the method by name alone. This works because every name in Tools is declared only once.
   */
  private static Method toolMethod(String methodName) {
    return Stream.of(Tools.class.getDeclaredMethods())
                 .filter(method -> method.getName().equals(methodName))
                 .findFirst()
                 .orElseThrow();
  }

  /**
   * These methods are never invoked, and only their return types matter to the tests.
   */
  private static class Tools {
    ThingCollection listThings() {
      return null;
    }

    Thing getThing() {
      return null;
    }

    List<String> listNames() {
      return null;
    }

    Long[] listCodes() {
      return null;
    }

    List<Thing> listThingItems() {
      return null;
    }

    List listRawItems() {
      return null;
    }
  }

  /**
   * A ToolCallback whose toolMethod field holds a String, not a Method. getToolMethod is expected
   * to return null for it and to log a warning.
   */
  private static class UnreadableToolCallback implements ToolCallback {
    private String toolMethod = "listThings";

    @Override
    public ToolDefinition getToolDefinition() {
      return null;
    }

    @Override
    public String call(String toolInput) {
      return null;
    }
  }

  /**
   * next_offset is annotated on the component and on its accessor alike.
   */
  private record Thing(long id,
                       long count,
                       @JsonProperty("next_offset")
                       Integer nextOffset,
                       List<String> parts) {
    @JsonProperty("next_offset")
    public Integer nextOffset() {
      return nextOffset;
    }
  }

  private record ThingCollection(List<Thing> things,
                                 @JsonProperty("used_limit")
                                 int usedLimit) {
    @JsonProperty("used_limit")
    public int usedLimit() {
      return usedLimit;
    }
  }

  private static class ThingPage {
    private List<Thing> things;

    @JsonProperty("has_more")
    private boolean hasMore;
  }

  private static class SubThingPage extends ThingPage {
  }

  /** Carries a paging key under its own field name, without annotation. */
  private static class UnannotatedPage {
    private boolean has_more;
  }
}
