package io.melbetro.mcp.server.tool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.mcp.server.constant.Origin;
import io.melbetro.mcp.server.model.ActingIdentity;
import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.model.SpaceScopeDeclaration;
import io.melbetro.mcp.server.model.SpaceScopeRefusedException;
import io.melbetro.mcp.server.plugin.SpaceScopeResolver;
import io.melbetro.mcp.server.service.McpToolSpaceScopeService;
import io.melbetro.mcp.server.util.McpToolUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Pins the space scope declarations of the shipped tool definitions, tool by
 * tool: which place each tool reads or writes, and which argument names it.
 */
class ToolDefinitionSpaceScopeTest {

  // Reads of a chosen space, named by space_id.
  private static final Set<String> SPACE_READS = Set.of(
      "get_activities", "get_activities_since_days", "search_activities", "get_space_by_id", "get_space_members",
      "list_users_of_space_by_role", "get_scheduled_activities", "list_space_join_requests");

  // What reads the sub spaces below a chosen one.
  private static final Set<String> SUB_SPACE_READS = Set.of("list_sub_spaces");

  // What reads a chosen object, resolved through a resolver.
  private static final Set<String> OBJECT_READS = Set.of("get_activity", "get_activity_comments",
      "get_activity_likers", "get_activity_attachments", "get_activity_comment", "get_comment_attachments");

  // Unscoped directory reads.
  private static final Set<String> DIRECTORY = Set.of("get_user_by_username");

  // Writes on a chosen space, named by space_id.
  private static final Set<String> SPACE_WRITES = Set.of("create_activity", "update_space_settings",
      "invite_users_to_space", "remove_users_from_space", "set_user_role_in_space", "remove_user_role_in_space",
      "accept_space_join_request", "decline_space_join_request", "delete_space",
      "create_activity_with_image", "set_space_avatar", "set_space_banner");

  // Writes on an existing activity or comment.
  private static final Set<String> OBJECT_WRITES = Set.of("create_activity_comment", "update_activity",
      "delete_activity", "like_the_activity", "unlike_the_activity", "pin_activity", "unpin_activity",
      "publish_scheduled_activity_now",
      "create_activity_comment_with_image", "attach_image_to_activity", "remove_image_from_activity",
      "attach_image_to_comment", "remove_image_from_comment");

  // The object argument of the tools resolved through the comment resolver.
  private static final Map<String, String> COMMENT_TOOLS = Map.of(
      "get_activity_comment", "activity_comment_id",
      "get_comment_attachments", "comment_id",
      "attach_image_to_comment", "comment_id",
      "remove_image_from_comment", "comment_id");

  // Writes shipped without a scope declaration.
  private static final Set<String> HELD_BACK = Set.of("update_comment");

  // Image writes: they accept the call's own image (a URL or the bytes), but
  // not the attachment object arguments.
  private static final Set<String> IMAGE_WRITES = Set.of("create_activity_with_image",
      "create_activity_comment_with_image", "attach_image_to_activity", "attach_image_to_comment",
      "set_space_avatar", "set_space_banner");

  // Schema arguments a write may leave out of its accepted arguments without
  // being reference shaped.
  private static final Set<String> COMPANION_ARGUMENTS = Set.of("attachment_object_type");

  // Tools flagged as space administration tools.
  private static final Set<String> SPACE_ADMIN_WRITES = Set.of("update_space_settings", "set_space_avatar",
      "set_space_banner", "pin_activity", "unpin_activity", "delete_activity",
      "invite_users_to_space", "remove_users_from_space", "set_user_role_in_space", "remove_user_role_in_space",
      "accept_space_join_request", "decline_space_join_request", "delete_space");
  /**
   * Each of these must also be in SPACE_READS; the admin flag test asserts it.
   */
  private static final Set<String> SPACE_ADMIN_READS = Set.of("list_space_join_requests",
      "get_scheduled_activities");

  // Writes that take content out of the space; they stay undeclared.
  private static final Set<String> LEAVING_THE_SPACE = Set.of("share_activity_to_space",
      "share_document", "create_public_link", "move_document", "copy_document",
      "invite_space_to_agenda_event", "add_content_to_category");

  // Arguments that name people rather than places; not counted as references.
  private static final Set<String> PEOPLE_ARGUMENTS = Set.of("usernames_to_invite", "attendee_usernames", "username");

  // An id/ids name (snake or camel case), or any name mentioning a folder or a
  // space.
  private static final Pattern REFERENCE_SHAPED = Pattern.compile("(^|_)ids?$|[a-z]Ids?$|(?i:folder|space)");

  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  @Test
  void declaredToolsAreTheExpectedOnes() {
    Map<String, SimpleToolDefinition> declared = declaredTools();

    // Exact match: a newly declared tool fails here until it is added to one of the groups.
    assertThat(declared.keySet()).containsExactlyInAnyOrderElementsOf(
        union(SPACE_READS,
              SUB_SPACE_READS,
              OBJECT_READS,
              DIRECTORY,
              SPACE_WRITES,
              OBJECT_WRITES));

    // Each declared tool has annotations, and is a read exactly when it isn't
    // listed as a write.
    declared.forEach((name, tool) -> {
      // Read or write is taken from the lists above, not from the declaration. isReadTool must
      // agree with the lists for every declared tool.
      boolean write = SPACE_WRITES.contains(name) || OBJECT_WRITES.contains(name);
      assertThat(tool.getAnnotations()).as(name).isNotNull();
      assertThat(McpToolSpaceScopeService.isReadTool(tool))
          .as(name)
          .isEqualTo(!write);
      // the declaration is well formed for a read or a write
      assertThat(tool.getSpaceScope().isWellFormedFor(write)).as(name).isTrue();
    });

    SPACE_READS.forEach(name -> {
      SpaceScopeDeclaration scope = declared.get(name).getSpaceScope();
      assertThat(scope.isSpaceKind()).as(name).isTrue();
      assertThat(scope.getSpaceArg()).as(name).isEqualTo("space_id");
      // Reads fall back to the scope's space when space_id is absent.
      assertThat(scope.isUseScopeWhenAbsent()).as(name).isTrue();
    });
    SUB_SPACE_READS.forEach(name -> {
      // the parent space is named by parent_space_id, falling back to the
      // scope's own space when absent
      SpaceScopeDeclaration scope = declared.get(name).getSpaceScope();
      assertThat(scope.isSpaceKind()).as(name).isTrue();
      assertThat(scope.getSpaceArg()).as(name).isEqualTo("parent_space_id");
      assertThat(scope.isUseScopeWhenAbsent()).as(name).isTrue();
    });
    SPACE_WRITES.forEach(name -> {
      SpaceScopeDeclaration scope = declared.get(name).getSpaceScope();
      assertThat(scope.isSpaceKind()).as(name).isTrue();
      assertThat(scope.getSpaceArg()).as(name).isEqualTo("space_id");
      // Space writes declare no whenAbsent value.
      assertThat(scope.getWhenAbsent()).as(name).isNull();
    });
    union(OBJECT_READS, OBJECT_WRITES).forEach(name -> {
      SpaceScopeDeclaration scope = declared.get(name).getSpaceScope();
      assertThat(scope.isObjectKind()).as(name).isTrue();
      if (COMMENT_TOOLS.containsKey(name)) {
        assertThat(scope.getObjectArg()).as(name).isEqualTo(COMMENT_TOOLS.get(name));
        assertThat(scope.getResolver()).as(name).isEqualTo("comment");
      } else {
        assertThat(scope.getObjectArg()).as(name).isEqualTo("activity_id");
        assertThat(scope.getResolver()).as(name).isEqualTo("activity");
      }
    });
    // every comment tool is one of the object tools
    assertThat(union(OBJECT_READS, OBJECT_WRITES)).containsAll(COMMENT_TOOLS.keySet());
    DIRECTORY.forEach(name -> assertThat(declared.get(name).getSpaceScope().isUnscopedKind())
        .as(name).isTrue());

    // search_activities accepts is_favorite only as false
    assertThat(declared.get("search_activities").getSpaceScope().getFalseOnlyArgs())
        .containsExactly("is_favorite");
  }

  @Test
  void spaceAdminFlagIsOnTheSpaceAdministrationToolsOnly() {
    Map<String, SimpleToolDefinition> declared = declaredTools();

    // Exact match: the flag on any tool outside the two admin sets fails the test, and so does a
    // missing flag.
    assertThat(declared.values().stream()
                       .filter(tool -> tool.getSpaceScope().isSpaceAdmin())
                       .map(SimpleToolDefinition::getName))
        .containsExactlyInAnyOrderElementsOf(union(SPACE_ADMIN_WRITES, SPACE_ADMIN_READS));

    // space administration writes are writes, never reads
    assertThat(union(SPACE_WRITES, OBJECT_WRITES)).containsAll(SPACE_ADMIN_WRITES);
    SPACE_ADMIN_WRITES.forEach(name -> assertThat(McpToolSpaceScopeService.isReadTool(declared.get(name)))
        .as(name).isFalse());

    // space administration reads are space reads, well formed as reads
    assertThat(SPACE_READS).containsAll(SPACE_ADMIN_READS);
    SPACE_ADMIN_READS.forEach(name -> {
      assertThat(McpToolSpaceScopeService.isReadTool(declared.get(name))).as(name).isTrue();
      // Checked as well formed for a read (false), even though these tools carry the space admin
      // flag.
      assertThat(declared.get(name).getSpaceScope().isWellFormedFor(false)).as(name).isTrue();
    });
  }

  @Test
  void everyWriteDeclaresItsSpaceRole() {
    // the expected space role of every write, listed one by one
    var expectedRole = new HashMap<String, String>();
    SPACE_ADMIN_WRITES.forEach(name -> expectedRole.put(name, "manager")); // the administration of the space itself
    Set.of("create_activity", "create_activity_with_image")
       .forEach(name -> expectedRole.put(name, "redactor")); // posting in the space
    Set.of("update_activity", "attach_image_to_activity", "remove_image_from_activity",
           "publish_scheduled_activity_now")
       .forEach(name -> expectedRole.put(name, "editor")); // changing existing activities
    Set.of("create_activity_comment", "create_activity_comment_with_image", "attach_image_to_comment",
           "remove_image_from_comment", "like_the_activity", "unlike_the_activity")
       .forEach(name -> expectedRole.put(name, "member")); // interacting with the activities - a member suffices

    Map<String, SimpleToolDefinition> declared = declaredTools();
    // Every write needs an entry above; a write added without its expected role fails here.
    assertThat(expectedRole.keySet()).containsExactlyInAnyOrderElementsOf(union(SPACE_WRITES, OBJECT_WRITES));
    expectedRole.forEach((name, role) -> {
      SpaceScopeDeclaration scope = declared.get(name).getSpaceScope();
      assertThat(scope.getSpaceRole()).as(name).isEqualTo(role);
      // The effective role with true must equal the declared role for every write.
      assertThat(scope.getEffectiveSpaceRole(true)).as(name).isEqualTo(role);
    });

    // reads declare no space role
    declared.forEach((name, tool) -> {
      if (McpToolSpaceScopeService.isReadTool(tool)) {
        assertThat(tool.getSpaceScope().getSpaceRole()).as(name).isNull();
      }
    });
  }

  @Test
  void acceptedArgumentsAreTheSchemaProperties() {
    // reads accept exactly their schema properties; writes accept a subset of
    // theirs
    declaredTools().forEach((name, tool) -> {
      Set<String> schema = new LinkedHashSet<>(properties(tool).propertyNames());
      Set<String> accepted = acceptedArguments(tool.getSpaceScope());
      if (McpToolSpaceScopeService.isReadTool(tool)) {
        assertThat(accepted).as(name).containsExactlyInAnyOrderElementsOf(schema);
      } else {
        // A write may accept fewer arguments than its schema offers. For example, the image writes
        // leave out attachment_object_id, which passes as reference shaped because it ends in _id.
        // attachment_object_type does not, which is why it sits in COMPANION_ARGUMENTS.
        assertThat(schema).as(name).containsAll(accepted);
        // whatever a write leaves out must be reference shaped, unless it is a
        // companion argument
        schema.stream()
              .filter(argument -> !accepted.contains(argument))
              .filter(argument -> !COMPANION_ARGUMENTS.contains(argument))
              .forEach(argument -> assertThat(isReferenceShaped(tool, argument))
                  .as(name + " leaves out " + argument)
                  .isTrue());
      }
    });
  }

  @Test
  void writesAcceptNoReferenceBesidesTheirPlace() {
    // besides its place argument, a write accepts no reference shaped argument
    declaredTools().forEach((name, tool) -> {
      if (McpToolSpaceScopeService.isReadTool(tool)) {
        return;
      }
      SpaceScopeDeclaration scope = tool.getSpaceScope();
      // The place argument (spaceArg or objectArg) is left out on purpose. It is reference shaped
      // by design, and only the extra arguments must not be.
      Set<String> others = union(Set.copyOf(listOf(scope.getAllowedArgs())),
                                        Set.copyOf(listOf(scope.getFalseOnlyArgs())));
      others.forEach(argument -> assertThat(isReferenceShaped(tool, argument))
          .as(name + " accepts " + argument)
          .isFalse());
    });

    // a reply's parent comment counts as a reference
    assertThat(isReferenceShaped(declaredTools().get("create_activity_comment"), "parent_comment_id"))
        .isTrue();
    // enum arguments are not references
    assertThat(isReferenceShaped(declaredTools().get("set_user_role_in_space"), "space_role")).isFalse();
    // names that are and aren't reference shaped
    for (String reference : List.of("id", "ids", "target_ids", "spaceId", "folderId", "targetIds",
                                    "parentFolder", "Space")) {
      // These names are not in create_activity's schema, so only their spelling is judged.
      assertThat(isReferenceShaped(declaredTools().get("create_activity"), reference))
          .as(reference).isTrue();
    }
    for (String plain : List.of("username", "html_content", "comment", "valid", "kids_count")) {
      assertThat(isReferenceShaped(declaredTools().get("create_activity"), plain))
          .as(plain).isFalse();
    }
  }

  @Test
  void searchUsersIsRefusedUnderASpaceScopeAndGetUserByUsernamePasses() {
    // search_users is refused under a space scope, get_user_by_username passes
    @SuppressWarnings("unchecked")
    ObjectProvider<SpaceScopeResolver> provider = mock(ObjectProvider.class);
    // thenAnswer builds a new stream on every call, since a stream can be consumed only once.
    // thenReturn would hand a used stream to any second orderedStream() call.
    when(provider.orderedStream()).thenAnswer(invocation -> Stream.empty());
    McpToolSpaceScopeService service = new McpToolSpaceScopeService(provider);

    ActingIdentity scoped = ActingIdentity.agent("agent-mail", "EMAIL_ASSISTANT", Origin.MENTION, 12L);
    // Unlike declaredTools(), this map keeps undeclared tools too, so search_users can be looked
    // up. toMap throws on a duplicate tool name.
    Map<String, SimpleToolDefinition> shipped = McpToolUtils.parseToolDefinitions(getClass().getClassLoader()
                                                                                           .getResource("ai-tool-definitions.json"))
                                                            .stream()
                                                            .collect(Collectors.toMap(SimpleToolDefinition::getName,
                                                                                      tool -> tool));
    String lookup = "{\"username\":\"mary\"}";
    String search = "{\"query\":\"mary\"}";
    // the read of one named user passes unchanged:
    assertThat(shipped).containsKeys("search_users", "get_user_by_username");
    // isSameAs holds only when enforce returns the very string it was given. A call that is
    // rewritten, like list_sub_spaces below, yields a new string and is compared with isEqualTo.
    assertThat(service.enforce("get_user_by_username", shipped.get("get_user_by_username"), lookup, scoped))
        .isSameAs(lookup);

    assertThatThrownBy(() -> service.enforce("search_users", shipped.get("search_users"), search, scoped))
        .isInstanceOf(SpaceScopeRefusedException.class)
        .hasMessageContaining("isn't available");

    // an unscoped person may still search users:
    assertThat(service.enforce("search_users", shipped.get("search_users"), search,
                               ActingIdentity.person("john", Origin.CHAT)))
        .isSameAs(search);
  }

  @Test
  void imageWritesTakeTheCallBytesOrAUrlOnly() {
    Map<String, SimpleToolDefinition> declared = declaredTools();
    IMAGE_WRITES.forEach(name -> {
      Set<String> accepted = acceptedArguments(declared.get(name).getSpaceScope());
      // the image comes from a URL or the bytes, never from an attachment
      // object
      assertThat(accepted).as(name).contains("image_url", "image_base64");
      // attachment_object_type is refused as well as attachment_object_id, even though it is a
      // companion argument for the subset check.
      assertThat(accepted).as(name).doesNotContain("attachment_object_id", "attachment_object_type");
      // the schema still has attachment_object_id, which stays unaccepted
      assertThat(properties(declared.get(name)).has("attachment_object_id")).as(name).isTrue();
    });
    // removing an image doesn't accept its file_id
    assertThat(acceptedArguments(declared.get("remove_image_from_activity").getSpaceScope()))
        .doesNotContain("file_id");
    assertThat(acceptedArguments(declared.get("remove_image_from_comment").getSpaceScope()))
        .doesNotContain("file_id");
  }

  @Test
  void heldBackWritesStayUndeclared() {
    // held back writes ship without a scope declaration
    URL url = getClass().getClassLoader().getResource("ai-tool-definitions.json");
    List<SimpleToolDefinition> shipped = McpToolUtils.parseToolDefinitions(url);
    // Requiring the names to ship first keeps the null check below from passing on an empty
    // filter.
    assertThat(shipped).extracting(SimpleToolDefinition::getName).containsAll(HELD_BACK);
    shipped.stream()
           .filter(tool -> HELD_BACK.contains(tool.getName()))
           .forEach(tool -> assertThat(tool.getSpaceScope()).as(tool.getName()).isNull());
  }

  @Test
  void shippedCommentAndSubSpaceDeclarationsHoldUnderTheServerCheck() {
    // the shipped declarations, run through the service: a comment in the
    // scope's space passes unchanged, one in another space is refused, and an
    // image write naming an attachment object is refused
    SpaceScopeResolver comments = mock(SpaceScopeResolver.class);
    when(comments.getName()).thenReturn("comment");
    // The resolver maps comment 21 to space 12, the scope's own space, and comment 22 to space 13,
    // a space outside the scope.
    when(comments.spaceOf("21")).thenReturn(12L);
    when(comments.spaceOf("22")).thenReturn(13L);
    @SuppressWarnings("unchecked")
    ObjectProvider<SpaceScopeResolver> provider = mock(ObjectProvider.class);
    // Each call gets a fresh stream holding the one comment resolver; a reused stream would fail
    // on its second traversal.
    when(provider.orderedStream()).thenAnswer(invocation -> Stream.of(comments));
    McpToolSpaceScopeService service = new McpToolSpaceScopeService(provider);

    // The same agent and scope space 12, once under a mention and once under a proposal. The reads
    // below run as the mention, the comment write as the proposal.
    ActingIdentity mention = ActingIdentity.agent("agent-mail", "EMAIL_ASSISTANT", Origin.MENTION, 12L);
    ActingIdentity proposal = ActingIdentity.agent("agent-mail", "EMAIL_ASSISTANT", Origin.PROPOSAL, 12L);
    Map<String, SimpleToolDefinition> shipped = McpToolUtils.parseToolDefinitions(getClass().getClassLoader()
                                                                                           .getResource("ai-tool-definitions.json"))
                                                            .stream()
                                                            .collect(Collectors.toMap(SimpleToolDefinition::getName,
                                                                                      tool -> tool));
    String inSpace = "{\"comment_id\":21}";
    // image_url is an accepted argument of attach_image_to_comment, so this call passes unchanged.
    String byUrl = "{\"comment_id\":21,\"image_url\":\"https://example.org/a.png\"}";

    assertThat(service.enforce("get_comment_attachments", shipped.get("get_comment_attachments"), inSpace, mention))
        .isSameAs(inSpace);
    assertThatThrownBy(() -> service.enforce("get_comment_attachments", shipped.get("get_comment_attachments"),
                                             "{\"comment_id\":22}", mention))
        .isInstanceOf(SpaceScopeRefusedException.class)
        .hasMessageContaining("isn't one of them");

    assertThat(service.enforce("attach_image_to_comment", shipped.get("attach_image_to_comment"), byUrl, proposal))
        .isSameAs(byUrl);
    // attachment object arguments are refused
    assertThatThrownBy(() -> service.enforce("attach_image_to_comment", shipped.get("attach_image_to_comment"),
                                             "{\"comment_id\":21,\"attachment_object_type\":\"activity\","
                                                 + "\"attachment_object_id\":\"9\"}",
                                             proposal))
        .isInstanceOf(SpaceScopeRefusedException.class)
        .hasMessageContaining("accepts only the arguments");

    // without parent_space_id the scope's space is filled in; another space is
    // refused
    assertThat(service.enforce("list_sub_spaces", shipped.get("list_sub_spaces"), "{}", mention))
        .isEqualTo("{\"parent_space_id\":12}");
    assertThatThrownBy(() -> service.enforce("list_sub_spaces", shipped.get("list_sub_spaces"),
                                             "{\"parent_space_id\":13}", mention))
        .isInstanceOf(SpaceScopeRefusedException.class)
        .hasMessageContaining("can only reach that space");
  }

  @Test
  void writesLeavingTheSpaceStayUndeclared() {
    // writes that take content out of the space ship without a scope
    // declaration
    URL url = getClass().getClassLoader().getResource("ai-tool-definitions.json");
    List<SimpleToolDefinition> shipped = McpToolUtils.parseToolDefinitions(url);
    // Only these two are required to ship. The null check covers whichever names of
    // LEAVING_THE_SPACE are present in the file.
    assertThat(shipped).extracting(SimpleToolDefinition::getName)
                       .contains("share_activity_to_space", "add_content_to_category");
    shipped.stream()
           .filter(tool -> LEAVING_THE_SPACE.contains(tool.getName()))
           .forEach(tool -> assertThat(tool.getSpaceScope()).as(tool.getName()).isNull());
  }

  /**
   * Whether an argument names a place: an id/ids name or a folder/space name,
   * unless it names people or takes enum values.
   */
  private static boolean isReferenceShaped(SimpleToolDefinition tool, String argument) {
    // find() matches anywhere in the name, so "target_ids", "spaceId" and "parentFolder" all
    // count. "valid" and "kids_count" do not: "id" there is neither at the start nor after an
    // underscore, nor after a lower case letter with a capital I.
    return REFERENCE_SHAPED.matcher(argument).find()
        && !PEOPLE_ARGUMENTS.contains(argument)
        && !properties(tool).path(argument).has("enum");
  }

  private static JsonNode properties(SimpleToolDefinition tool) {
    // The schema is parsed again on every call; the shared mapper is reused.
    return MAPPER.readTree(tool.getInputSchema()).path("properties");
  }

  /** The arguments a scope declaration accepts: its place argument and the allowed and false-only ones. */
  private static Set<String> acceptedArguments(SpaceScopeDeclaration scope) {
    // Insertion ordered and duplicate free: a name that is both the place argument and in a list
    // counts once, so exact set comparisons stay valid.
    Set<String> accepted = new LinkedHashSet<>();
    if (scope.getSpaceArg() != null) {
      accepted.add(scope.getSpaceArg());
    }
    if (scope.getObjectArg() != null) {
      accepted.add(scope.getObjectArg());
    }
    accepted.addAll(listOf(scope.getAllowedArgs()));
    accepted.addAll(listOf(scope.getFalseOnlyArgs()));
    return accepted;
  }

  private static List<String> listOf(List<String> values) {
    // A declaration may leave its allowed or false-only lists out. Null is read as empty so
    // callers can addAll and copy without checks.
    return values == null ? List.of() : values;
  }

  private Map<String, SimpleToolDefinition> declaredTools() {
    URL url = getClass().getClassLoader().getResource("ai-tool-definitions.json");
    // Tools with no scope declaration are dropped here, so held back and space leaving writes
    // never reach the checks that use this map. toMap fails the test if two shipped tools share a
    // name.
    return McpToolUtils.parseToolDefinitions(url)
                       .stream()
                       .filter(tool -> tool.getSpaceScope() != null)
                       .collect(Collectors.toMap(SimpleToolDefinition::getName, tool -> tool));
  }

  @SafeVarargs
  private static Set<String> union(Set<String>... sets) {
    // Insertion ordered; a name in more than one set is kept once.
    Set<String> union = new LinkedHashSet<>();
    for (Set<String> set : sets) {
      union.addAll(set);
    }
    return union;
  }
}
