/*
 * Runs McpToolSpaceScopeService.enforce and mayEdit against a single mocked resolver named
 * activity, which places object 7 in space 12 and object 8 in space 13. The declarations are built
 * here: a space kind reads the space from space_id, and an object kind asks the resolver through
 * activity_id. Each check gets its acting identity passed in, a mention or a proposal limited to
 * space 12, so no conversation state is set.
 */
package io.melbetro.mcp.server.service;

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
import io.modelcontextprotocol.spec.McpSchema.ToolAnnotations;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;

/**
 * The space-scope check of a tool call, run with a run limited to space 12.
 */
class McpToolSpaceScopeServiceTest {

  /**
   * Both identities are limited to space 12 and differ only in origin, which decides whether a
   * write may run.
   */
  private static final ActingIdentity MENTION  = new ActingIdentity(Origin.MENTION, 12L);

  private static final ActingIdentity PROPOSAL = new ActingIdentity(Origin.PROPOSAL, 12L);

  private final SpaceScopeResolver    activities = mock(SpaceScopeResolver.class);

  private final McpToolSpaceScopeService service;

  McpToolSpaceScopeServiceTest() {
    @SuppressWarnings("unchecked")
    ObjectProvider<SpaceScopeResolver> resolvers = mock(ObjectProvider.class);
    // thenAnswer makes a new stream on each call, because a stream can be consumed only once, so
    // every lookup of the resolvers gets a usable one.
    when(resolvers.orderedStream()).thenAnswer(invocation -> Stream.of(activities));
    when(activities.getName()).thenReturn("activity");
    when(activities.spaceOf("7")).thenReturn(12L);
    when(activities.spaceOf("8")).thenReturn(13L);
    service = new McpToolSpaceScopeService(resolvers);
  }

  @Test
  void anUnscopedCallPassesUnchanged() {
    String input = "{\"anything\":[1]}";
    // isSameAs shows that the very same text comes back, both with no identity and with an
    // identity whose space scope is null.
    assertThat(service.enforce("get_space", null, input, null)).isSameAs(input);
    assertThat(service.enforce("get_space", null, input, new ActingIdentity(Origin.CHAT, null))).isSameAs(input);
  }

  @Test
  void aWriteOutsideAProposalRunAndAMissingDeclarationAreRefused() {
    SimpleToolDefinition write = tool(false, spaceKind());
    // A write under a mention is refused even for space 12 itself, while the same call in a
    // proposal run passes unchanged.
    assertThatThrownBy(() -> service.enforce("create_activity", write, "{\"space_id\":12}", MENTION))
        .isInstanceOf(SpaceScopeRefusedException.class)
        .hasMessageContaining("isn't available");
    assertThat(service.enforce("create_activity", write, "{\"space_id\":12}", PROPOSAL)).isEqualTo("{\"space_id\":12}");

    // A read with no declaration is refused once the call is limited to a space, the reverse of
    // the unscoped case.
    assertThatThrownBy(() -> service.enforce("get_space", tool(true, null), "{}", MENTION)).isInstanceOf(SpaceScopeRefusedException.class)
        .hasMessageContaining("isn't available");
  }

  @Test
  void aSpaceKindReadGetsTheScopeFilledInAndAnotherSpaceIsRefused() {
    SpaceScopeDeclaration declaration = spaceKind();
    // With USE_SCOPE an absent space_id is filled in from the scope, so {} becomes
    // {"space_id":12}.
    declaration.setWhenAbsent(SpaceScopeDeclaration.USE_SCOPE);
    SimpleToolDefinition read = tool(true, declaration);

    assertThat(service.enforce("get_space", read, "{}", MENTION)).isEqualTo("{\"space_id\":12}");
    // The string "12" matches scope 12 and keeps its string form in the output.
    assertThat(service.enforce("get_space", read, "{\"space_id\":\"12\"}", MENTION)).isEqualTo("{\"space_id\":\"12\"}");
    assertThatThrownBy(() -> service.enforce("get_space", read, "{\"space_id\":13}", MENTION))
        .isInstanceOf(SpaceScopeRefusedException.class)
        .hasMessageContaining("can only reach that space");
  }

  @Test
  void anObjectKindCallFollowsItsResolver() {
    SimpleToolDefinition read = tool(true, objectKind());

    // Object 7 resolves to space 12 and passes; object 8 resolves to 13 and is refused.
    assertThat(service.enforce("get_activity", read, "{\"activity_id\":7}", MENTION)).isEqualTo("{\"activity_id\":7}");
    assertThatThrownBy(() -> service.enforce("get_activity", read, "{\"activity_id\":8}", MENTION))
        .isInstanceOf(SpaceScopeRefusedException.class)
        .hasMessageContaining("isn't one of them");
  }

  @Test
  void argumentsTheDeclarationDoesNotAcceptAreRefused() {
    SpaceScopeDeclaration declaration = spaceKind();
    declaration.setFalseOnlyArgs(List.of("include_archived"));
    SimpleToolDefinition read = tool(true, declaration);

    // An array, a repeated key and truncated JSON are all refused as not a JSON object, so a
    // repeated space_id is rejected rather than one of its values winning.
    for (String notAnObject : new String[] { "[12]", "{\"space_id\":12,\"space_id\":13}", "{" }) {
      assertThatThrownBy(() -> service.enforce("get_space", read, notAnObject, MENTION)).as(notAnObject)
        .hasMessageContaining("as a JSON object");
    }
    // An argument the declaration doesn't name, such as user, is refused even next to the right
    // space.
    assertThatThrownBy(() -> service.enforce("get_space", read, "{\"space_id\":12,\"user\":\"john\"}", MENTION))
        .hasMessageContaining("accepts only the arguments");
    // A false-only argument set to true is refused, while false on the next line passes and stays
    // in the output.
    assertThatThrownBy(() -> service.enforce("get_space", read, "{\"space_id\":12,\"include_archived\":true}", MENTION))
        .hasMessageContaining("false or absent");
    assertThat(service.enforce("get_space", read, "{\"space_id\":12,\"include_archived\":false}", MENTION)).contains("false");
  }

  @Test
  void mayEditFollowsTheResolver() {
    SimpleToolDefinition write = tool(false, objectKind());
    // Only john is stubbed to edit object 7; the mock answers false for mary because she isn't
    // stubbed.
    when(activities.canEdit("7", "john")).thenReturn(true);

    assertThat(service.mayEdit(write, "{\"activity_id\":7}", "john")).isTrue();
    assertThat(service.mayEdit(write, "{\"activity_id\":7}", "mary")).isFalse();
    // With a space-kind declaration the answer is false even for john.
    assertThat(service.mayEdit(tool(false, spaceKind()), "{\"space_id\":7}", "john")).isFalse();
  }

  private static SpaceScopeDeclaration spaceKind() {
    SpaceScopeDeclaration declaration = new SpaceScopeDeclaration();
    declaration.setSpaceArg("space_id");
    return declaration;
  }

  private static SpaceScopeDeclaration objectKind() {
    SpaceScopeDeclaration declaration = new SpaceScopeDeclaration();
    declaration.setObjectArg("activity_id");
    declaration.setResolver("activity");
    return declaration;
  }

  /**
   * Only the read-only hint is set, and false marks the tool as a write.
   */
  private static SimpleToolDefinition tool(boolean readOnly, SpaceScopeDeclaration spaceScope) {
    SimpleToolDefinition definition = new SimpleToolDefinition();
    definition.setName("tool");
    definition.setAnnotations(new ToolAnnotations(null, readOnly, null, null, null, null));
    definition.setSpaceScope(spaceScope);
    return definition;
  }
}
