/*
 * Runs the space search against the real services wired by the integration base, creating spaces
 * through the space tool with a template taken from the template tool. Spaces are created as the
 * test user, then searched either as that user or as another one by replacing the current
 * conversation state. Each test uses a word unique to the run, so leftover data cannot add
 * matches, and finds its space by id among the hits instead of relying on position. The tests
 * cover visibility: a hidden space is found by its member but neither by an outsider nor by an
 * invited user.
 */
package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.mcp.server.tool.constant.Registration;
import io.melbetro.mcp.server.tool.constant.SpaceRole;
import io.melbetro.mcp.server.tool.constant.Visibility;
import io.melbetro.mcp.server.tool.model.SpaceModel;
import io.melbetro.mcp.server.tool.test.IntegrationTestBase;

import java.util.List;
import java.util.UUID;

import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SpaceSearchMcpToolTest extends IntegrationTestBase {

  /**
   * Second user who is never made a member of the created spaces.
   */
  private static final String OTHER_USER = "mary";

  @Autowired
  private SpaceSearchMcpTool spaceSearchMcpTool;

  @Autowired
  private SpaceMcpTool       spaceMcpTool;

  @Autowired
  private SpaceTemplateMcpTool spaceTemplateMcpTool;

  @Autowired
  private SpaceService       spaceService;

  @Test
  void searchSpacesFindsAListedSpaceByAWordOfItsName() throws Exception {
    // The test user creates the space and thereby manages it.
    var word = uniqueWord();
    // The name holds the word in uppercase while the search uses lowercase, so the match must
    // ignore case.
    var listed = createSpace("Client " + word.toUpperCase(), Visibility.LISTED);

    // The name carries the word in uppercase.
    var hits = spaceSearchMcpTool.searchSpaces(word, null);
    // Other spaces may match as well, so the created one is picked out by id.
    var hit = hits.stream().filter(h -> h.spaceId() == listed.getSpaceId()).findFirst().orElseThrow();

    assertEquals("Client " + word.toUpperCase(), hit.name());
    assertTrue(hit.member());
    assertTrue(hit.myRoles().contains(SpaceRole.MANAGER));
  }

  @Test
  void searchSpacesHidesAHiddenSpaceFromANonMember() throws Exception {
    // The creator administers both spaces, the hidden space must disappear
    // from the search results of the non-member.
    var word = uniqueWord();
    var listed = createSpace("Client " + word, Visibility.LISTED);
    // UNLISTED is the visibility these tests call hidden.
    var hidden = createSpace("Client " + word + " internal", Visibility.UNLISTED);

    // Switched only after both spaces exist, so they are created by the test user.
    ConversationState.setCurrent(new ConversationState(new Identity(OTHER_USER)));

    var hits = spaceSearchMcpTool.searchSpaces(word, null);
    assertFalse(hits.stream().anyMatch(h -> h.spaceId() == hidden.getSpaceId()),
                "a hidden space reached a non-member");

    var hit = hits.stream().filter(h -> h.spaceId() == listed.getSpaceId()).findFirst().orElseThrow();
    assertFalse(hit.member());
    assertTrue(hit.myRoles().isEmpty());
    // A non-member gets no activity date.
    assertEquals(null, hit.lastActivityDate());
  }

  @Test
  void searchSpacesHidesAHiddenSpaceFromAnInvitedUser() throws Exception {
    // A pending invitation does not reveal a hidden space.
    var word = uniqueWord();
    var hidden = createSpace("Client " + word, Visibility.UNLISTED);
    // The invitation is sent while the test user is still current.
    spaceMcpTool.inviteUsersToSpace(hidden.getSpaceId(), List.of(OTHER_USER));
    // Confirms the invitation exists, so a missing hit cannot be blamed on a failed invite.
    assertTrue(spaceService.isInvitedUser(spaceService.getSpaceById(hidden.getSpaceId()), OTHER_USER));

    ConversationState.setCurrent(new ConversationState(new Identity(OTHER_USER)));

    var hits = spaceSearchMcpTool.searchSpaces(word, null);
    assertFalse(hits.stream().anyMatch(h -> h.spaceId() == hidden.getSpaceId()),
                "a hidden space reached an invited user");
  }

  @Test
  void searchSpacesFindsAHiddenSpaceForItsMember() throws Exception {
    // A hidden space stays searchable for its members.
    var word = uniqueWord();
    var hidden = createSpace("Client " + word, Visibility.UNLISTED);

    var hits = spaceSearchMcpTool.searchSpaces(word, null);
    // The creator manages the space and therefore still finds it while it is hidden.
    assertTrue(hits.stream().anyMatch(h -> h.spaceId() == hidden.getSpaceId()));
  }

  @Test
  void searchSpacesRefusesABlankQuery() {
    assertThrows(IllegalArgumentException.class, () -> spaceSearchMcpTool.searchSpaces("  ", null));
  }

  private SpaceModel createSpace(String name, Visibility visibility) throws Exception {
    return spaceMcpTool.createSpace(resolveTemplateId(),
                                    name,
                                    "Search test space",
                                    visibility,
                                    Registration.OPEN,
                                    List.of(),
                                    null);
  }

  private String uniqueWord() {
    // Keeps only the letters of a random UUID.
    return "dravelin" + UUID.randomUUID().toString().replaceAll("[^a-f]", "");
  }

  private long resolveTemplateId() {
    var templates = spaceTemplateMcpTool.listSpaceTemplates(null);
    assertFalse(templates.isEmpty(), "At least one space template is required");
    // Any template will do, so the first one returned is used.
    return templates.get(0).getId();
  }

}
