/*
 * Unit tests for the access rules and paging of SpaceMcpTool, run against a mocked SpaceService
 * that is injected by reflection. Each test acts as the user in the current ConversationState and
 * builds the parent space that getSpaceById returns. The sub-space tests cover two cases. With a
 * scope set through a getScopeSpaceId override, the tool drops hidden sub-spaces and keeps loading
 * until the page is full. With no scope, it makes a single load. The other tests check when
 * deletion, member removal, role removal and settings updates are refused, and that the acting
 * user is recorded as the space's editor.
 */
package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.mcp.server.tool.constant.SpaceRole;
import io.melbetro.mcp.server.tool.model.SpaceModel;
import io.melbetro.mcp.server.tool.model.SubSpacesPageModel;
import io.melbetro.mcp.server.util.McpToolUtils;

import java.util.ArrayList;
import java.util.List;

import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.commons.utils.ListAccess;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.stubbing.Answer;
import org.springframework.test.util.ReflectionTestUtils;

class SpaceMcpToolAclTest {

  /**
   * User placed in the current ConversationState; stubs and assertions expect the tool to act as
   * this name.
   */
  private static final String  USERNAME   = "john";

  /**
   * Id of the parent space; sub-spaces built by subSpace point back to it as their parent.
   */
  private static final long    SPACE_ID   = 7L;

  private final SpaceService   spaceService = mock(SpaceService.class);

  private final SpaceMcpTool   spaceMcpTool = new SpaceMcpTool();

  /**
   * Parent space returned by getSpaceById; JUnit builds a new test instance per test, so each test
   * starts from a blank space.
   */
  private final Space          space       = new Space();

  @BeforeEach
  void setUp() {
    // The tool's spaceService field is set by reflection, so the mock is what the tool calls.
    ReflectionTestUtils.setField(spaceMcpTool, "spaceService", spaceService);
    // The tool takes the acting user from this conversation state; it is cleared again in
    // tearDown.
    ConversationState.setCurrent(new ConversationState(new Identity(USERNAME)));
    space.setId(String.valueOf(SPACE_ID));
    // Tests that need the space to change between reads restub this with a sequence of values.
    when(spaceService.getSpaceById(SPACE_ID)).thenReturn(space);
  }

  @AfterEach
  void tearDown() {
    // The conversation state is held per thread, so clearing it keeps this identity from reaching
    // later tests.
    ConversationState.setCurrent(null);
  }

  @Test
  void listSubSpacesLeavesOutHiddenOnesUnderASpaceScope() throws Exception {
    // Of the two sub-spaces, only the hidden one is expected to depend on the scope; the private
    // one shows up in both calls.
    Space hidden = subSpace(21, "hidden");
    Space listed = subSpace(22, "private");
    space.setVisibility("private");
    @SuppressWarnings("unchecked")
    ListAccess<Space> subSpaces = mock(ListAccess.class);
    when(subSpaces.load(0, 10)).thenReturn(new Space[] { hidden, listed });
    when(spaceService.getAccessibleSpacesByFilter(eq(USERNAME), any())).thenReturn(subSpaces);

    // The scope sits in a one-element array so the anonymous subclass can read a value the test
    // changes midway.
    Long[] scope = { SPACE_ID };
    SpaceMcpTool tool = new SpaceMcpTool() {
      @Override
      protected Long getScopeSpaceId() {
        return scope[0];
      }
    };
    ReflectionTestUtils.setField(tool, "spaceService", spaceService);

    try (MockedStatic<CommonsUtils> commonsUtils = mockStatic(CommonsUtils.class)) {
      // Turning sub-spaces into models reads the current domain, so it is stubbed with a fixed
      // value while the static mock is open.
      commonsUtils.when(CommonsUtils::getCurrentDomain).thenReturn("https://community.example");
      assertEquals(List.of(22L),
                   tool.listSubSpaces(SPACE_ID, 0, 10)
                       .subSpaces()
                       .stream()
                       .map(SpaceModel::getSpaceId)
                       .toList());

      // With no scope, the same load returns hidden sub-space 21 as well.
      scope[0] = null;
      assertEquals(List.of(21L, 22L),
                   tool.listSubSpaces(SPACE_ID, 0, 10)
                       .subSpaces()
                       .stream()
                       .map(SpaceModel::getSpaceId)
                       .toList());
    }
  }

  @Test
  void listSubSpacesUnderASpaceScopeLoadsOnUntilThePageIsFull() throws Exception {
    ListAccess<Space> subSpaces = mockSubSpaces();
    // Trace with limit 2: load(0,2) keeps only 22, and load(2,2) keeps 24, which fills the page.
    // Sub-space 24 sits at index 2, so the next offset is 3 and sub-space 25 is left for the next
    // page.
    when(subSpaces.load(0, 2)).thenReturn(new Space[] { subSpace(21, "hidden"), subSpace(22, "private") });
    when(subSpaces.load(2, 2)).thenReturn(new Space[] { subSpace(24, "public"), subSpace(25, "private") });
    // The second page starts at offset 3. This load returns one item, fewer than the limit, which
    // marks the end, so nextOffset is null.
    when(subSpaces.load(3, 2)).thenReturn(new Space[] { subSpace(25, "private") });
    SpaceMcpTool tool = toolLimitedTo(SPACE_ID);

    try (MockedStatic<CommonsUtils> commonsUtils = mockCurrentDomain()) {
      SubSpacesPageModel page = tool.listSubSpaces(SPACE_ID, 0, 2);
      assertEquals(List.of(22L, 24L), spaceIds(page));
      assertEquals(3, page.nextOffset());

      SubSpacesPageModel nextPage = tool.listSubSpaces(SPACE_ID, page.nextOffset(), 2);
      assertEquals(List.of(25L), spaceIds(nextPage));
      assertNull(nextPage.nextOffset());
    }
  }

  @Test
  void listSubSpacesUnderASpaceScopeReadsPastAnAllHiddenLoadToTheEnd() throws Exception {
    ListAccess<Space> subSpaces = mockSubSpaces();
    // Both items from offset 4 are hidden, so the tool loads again at 6. That load returns one
    // visible item, fewer than the limit, so the list has ended.
    when(subSpaces.load(4, 2)).thenReturn(new Space[] { subSpace(21, "hidden"), subSpace(22, "hidden") });
    when(subSpaces.load(6, 2)).thenReturn(new Space[] { subSpace(23, "private") });
    SpaceMcpTool tool = toolLimitedTo(SPACE_ID);

    try (MockedStatic<CommonsUtils> commonsUtils = mockCurrentDomain()) {
      SubSpacesPageModel page = tool.listSubSpaces(SPACE_ID, 4, 2);
      assertEquals(List.of(23L), spaceIds(page));
      assertNull(page.nextOffset());
    }
  }

  @Test
  void listSubSpacesUnderASpaceScopeStopsAfterItsMaximumLoads() throws Exception {
    ListAccess<Space> subSpaces = mockSubSpaces();
    // Every load returns two hidden sub-spaces, so without a cap the tool would load forever.
    when(subSpaces.load(anyInt(), eq(2))).thenReturn(new Space[] { subSpace(21, "hidden"), subSpace(22, "hidden") });
    SpaceMcpTool tool = toolLimitedTo(SPACE_ID);

    // No domain mock is opened here, since the expected page holds no sub-space.
    SubSpacesPageModel page = tool.listSubSpaces(SPACE_ID, 0, 2);

    assertEquals(List.of(), page.subSpaces());
    // Five loads of 2 at offsets 0, 2, 4, 6 and 8 read up to offset 10. The empty page hands that
    // offset back so the caller can go on from there.
    assertEquals(10, page.nextOffset());
    verify(subSpaces, times(5)).load(anyInt(), eq(2));
    verify(subSpaces, never()).load(10, 2);
  }

  @Test
  void listSubSpacesWithoutScopeMakesOneLoad() throws Exception {
    ListAccess<Space> subSpaces = mockSubSpaces();
    // Without a scope, hidden sub-space 21 is returned as is.
    when(subSpaces.load(0, 2)).thenReturn(new Space[] { subSpace(21, "hidden"), subSpace(22, "private") });
    when(subSpaces.load(2, 2)).thenReturn(new Space[] { subSpace(23, "private") });
    SpaceMcpTool tool = toolLimitedTo(null);

    try (MockedStatic<CommonsUtils> commonsUtils = mockCurrentDomain()) {
      SubSpacesPageModel page = tool.listSubSpaces(SPACE_ID, 0, 2);
      assertEquals(List.of(21L, 22L), spaceIds(page));
      // A load that came back full yields nextOffset = offset + limit = 2, found without reading
      // ahead; the verify below checks that no extra load was made.
      assertEquals(2, page.nextOffset());
      verify(subSpaces, never()).load(2, 2);

      SubSpacesPageModel lastPage = tool.listSubSpaces(SPACE_ID, 2, 2);
      assertEquals(List.of(23L), spaceIds(lastPage));
      assertNull(lastPage.nextOffset());
    }
  }

  @Test
  void listSubSpacesCapsTheLimitAndSaysWhenMoreFollow() throws Exception {
    ListAccess<Space> subSpaces = mockSubSpaces();

    // Exactly 100 items, matching the capped limit, so the first page comes back full.
    Space[] fullLoad = new Space[100];
    for (int i = 0; i < fullLoad.length; i++) {
      fullLoad[i] = subSpace(1000L + i, "private");
    }
    when(subSpaces.load(0, 100)).thenReturn(fullLoad);
    when(subSpaces.load(100, 100)).thenReturn(new Space[] { subSpace(23, "private") });
    SpaceMcpTool tool = toolLimitedTo(null);

    try (MockedStatic<CommonsUtils> commonsUtils = mockCurrentDomain()) {
      // A limit of 500 is expected to be cut to 100 before the load, so load(0,500) must never be
      // called.
      SubSpacesPageModel page = tool.listSubSpaces(SPACE_ID, 0, 500);
      assertEquals(100, page.subSpaces().size());
      assertEquals(100, page.nextOffset());
      assertTrue(page.hasMore());
      verify(subSpaces, never()).load(0, 500);

      // From offset 100 a single item comes back, fewer than the cap, so there is no next offset
      // and hasMore is false.
      SubSpacesPageModel lastPage = tool.listSubSpaces(SPACE_ID, 100, 500);
      assertEquals(List.of(23L), spaceIds(lastPage));
      assertNull(lastPage.nextOffset());
      assertFalse(lastPage.hasMore());
    }
  }

  @Test
  void listSubSpacesRefusesANegativeLimitAndDefaultsAZeroOne() throws Exception {
    ListAccess<Space> subSpaces = mockSubSpaces();
    SpaceMcpTool tool = toolLimitedTo(SPACE_ID);

    // A negative limit must fail before any sub-space query is made.
    assertThrows(IllegalArgumentException.class, () -> tool.listSubSpaces(SPACE_ID, 0, -1));
    verify(spaceService, never()).getAccessibleSpacesByFilter(anyString(), any());

    // A limit of 0 falls back to 10. Nothing is stubbed for load(0,10), and the page is expected
    // to have no next offset.
    assertNull(tool.listSubSpaces(SPACE_ID, 0, 0).nextOffset());
    verify(subSpaces).load(0, 10);
  }

  @Test
  void listSubSpacesIsRefusedWhenTheIdentityCannotBeRead() throws Exception {
    ListAccess<Space> subSpaces = mockSubSpaces();
    // CALLS_REAL_METHODS keeps the other McpToolUtils helpers working, while only the identity
    // lookup is made to fail.
    try (MockedStatic<McpToolUtils> mcpToolUtils = mockStatic(McpToolUtils.class, CALLS_REAL_METHODS)) {
      mcpToolUtils.when(McpToolUtils::getCurrentActingIdentity).thenThrow(new IllegalStateException("refused identity"));
      assertThrows(IllegalStateException.class, () -> spaceMcpTool.listSubSpaces(SPACE_ID, 0, 10));
    }
    // The refusal must come before the service is queried, so neither the filter query nor any
    // load runs.
    verify(spaceService, never()).getAccessibleSpacesByFilter(anyString(), any());
    verify(subSpaces, never()).load(anyInt(), anyInt());
  }

  @Test
  void deleteSpaceDeniedWhenUserCannotDelete() throws Exception {
    // The user may manage the space, yet deletion is expected to depend on canDeleteSpace alone.
    when(spaceService.canManageSpace(space, USERNAME)).thenReturn(true);
    when(spaceService.canDeleteSpace(space, USERNAME)).thenReturn(false);

    assertThrows(IllegalStateException.class, () -> spaceMcpTool.deleteSpace(SPACE_ID));
    verify(spaceService, never()).deleteSpace(any(Space.class));
  }

  @Test
  void deleteSpaceSetsEditorWhenUserCanDelete() throws Exception {
    // canManageSpace is left unstubbed, so the mock returns false; deletion still goes ahead
    // because canDeleteSpace is true.
    when(spaceService.canDeleteSpace(space, USERNAME)).thenReturn(true);

    spaceMcpTool.deleteSpace(SPACE_ID);

    // The editor is set to the acting user on the same space object that is passed to deleteSpace.
    assertEquals(USERNAME, space.getEditor());
    verify(spaceService).deleteSpace(space);
  }

  @Test
  void removeUsersFromSpaceRefusesOnlyManager() {
    allowManagement();
    // The leading "@" in "@mary" is expected to be stripped before the only-manager check looks up
    // "mary".
    when(spaceService.isOnlyManager(space, "mary")).thenReturn(true);

    assertThrows(IllegalStateException.class, () -> spaceMcpTool.removeUsersFromSpace(SPACE_ID, List.of("@mary")));
    verify(spaceService, never()).removeMember(any(Space.class), any());
  }

  @Test
  void removeUsersFromSpaceRemovesNoneWhenOneIsOnlyManager() {
    allowManagement();
    when(spaceService.isOnlyManager(space, "mary")).thenReturn(true);

    // Removing paul alone would be allowed; the check must cover every listed user before any
    // removal, so paul stays too.
    assertThrows(IllegalStateException.class, () -> spaceMcpTool.removeUsersFromSpace(SPACE_ID, List.of("paul", "mary")));
    verify(spaceService, never()).removeMember(any(Space.class), any());
  }

  @Test
  void removeUsersFromSpaceRefusesRemovingEveryManager() {
    allowManagement();
    // Neither user is the only manager on their own, but removing both would leave no manager, so
    // the whole request is refused.
    space.setManagers(new String[] { "paul", "mary" });

    assertThrows(IllegalStateException.class, () -> spaceMcpTool.removeUsersFromSpace(SPACE_ID, List.of("@paul", "mary")));
    verify(spaceService, never()).removeMember(any(Space.class), any());
  }

  @Test
  void removeUsersFromSpaceRechecksTheStoredSpaceBeforeEachRemoval() {
    allowManagement();
    // The space is read again before each removal: once paul is removed,
    // mary is the only manager left and her removal is refused.
    space.setManagers(new String[] { "paul", "mary", "jack" });
    Space afterPaul = new Space();
    afterPaul.setId(String.valueOf(SPACE_ID));
    afterPaul.setManagers(new String[] { "mary" });
    // Reads of the space return space, space, then afterPaul; Mockito repeats the last value for
    // any later read, so every read after paul's removal sees mary as the sole manager.
    when(spaceService.getSpaceById(SPACE_ID)).thenReturn(space, space, afterPaul);
    // The stub works like a real only-manager check: true only when the space given has exactly
    // one manager and it is the user named.
    when(spaceService.isOnlyManager(any(Space.class), anyString()))
                                                                    .thenAnswer(invocation -> {
                                                                      String[] managers = ((Space) invocation.getArgument(0)).getManagers();
                                                                      return managers != null
                                                                          && managers.length == 1
                                                                          && managers[0].equals(invocation.getArgument(1));
                                                                    });

    assertThrows(IllegalStateException.class, () -> spaceMcpTool.removeUsersFromSpace(SPACE_ID, List.of("paul", "mary")));
    verify(spaceService).removeMember(any(Space.class), eq("paul"));
    verify(spaceService, never()).removeMember(any(Space.class), eq("mary"));
  }

  @Test
  void removeUsersFromSpaceRefusesASpaceDeletedMeanwhile() {
    allowManagement();
    space.setManagers(new String[] { "paul", "mary" });
    // The first read finds the space and the next one finds nothing, as if the space were deleted
    // between the checks and the first removal.
    when(spaceService.getSpaceById(SPACE_ID)).thenReturn(space, (Space) null);

    IllegalStateException refusal = assertThrows(IllegalStateException.class,
                                                 () -> spaceMcpTool.removeUsersFromSpace(SPACE_ID, List.of("paul")));
    // The refusal carries the same "doesn't exist" message as a missing space, built from the
    // space id.
    assertEquals(String.format("Space with Id '%s' doesn't exist", SPACE_ID), refusal.getMessage());
    verify(spaceService, never()).removeMember(any(Space.class), any());
  }

  @Test
  void removeUsersFromSpaceRemovesManagersWhenOneRemains() {
    allowManagement();
    // Removing two of the three managers leaves jack, so both removals go ahead.
    space.setManagers(new String[] { "paul", "mary", "jack" });

    spaceMcpTool.removeUsersFromSpace(SPACE_ID, List.of("paul", "mary"));
    verify(spaceService).removeMember(space, "paul");
    verify(spaceService).removeMember(space, "mary");
  }

  @Test
  void removeUsersFromSpaceRemovesNonOnlyManagers() {
    allowManagement();

    spaceMcpTool.removeUsersFromSpace(SPACE_ID, List.of("@paul", "mary"));
    verify(spaceService).removeMember(space, "paul");
    verify(spaceService).removeMember(space, "mary");
  }

  @Test
  void removeUsersFromSpaceSetsEditorOnTheSpaceOfEachRemoval() {
    allowManagement();
    // Each removal works on a freshly read space, which must carry the editor.
    Space stored = new Space();
    stored.setId(String.valueOf(SPACE_ID));
    // The later reads return a separate Space object, so the editor can only be right on it if the
    // tool sets it after each read.
    when(spaceService.getSpaceById(SPACE_ID)).thenReturn(space, space, stored, stored);

    List<String> editors = new ArrayList<>();
    // Each removeMember call records the editor carried by the space it received, at the moment of
    // the call.
    doAnswer(invocation -> editors.add(((Space) invocation.getArgument(0)).getEditor())).when(spaceService)
                                                                                        .removeMember(any(Space.class), anyString());

    spaceMcpTool.removeUsersFromSpace(SPACE_ID, List.of("paul", "mary"));

    assertEquals(List.of(USERNAME, USERNAME), editors);
    assertEquals(USERNAME, stored.getEditor());
  }

  @Test
  void removeUserRoleInSpaceRefusesOnlyManagerRole() {
    allowManagement();
    // The user must be a member of the space for the role removal to reach the service.
    when(spaceService.isMember(space, "mary")).thenReturn(true);
    when(spaceService.isOnlyManager(space, "mary")).thenReturn(true);

    assertThrows(IllegalStateException.class, () -> spaceMcpTool.removeUserRoleInSpace(SPACE_ID, "mary", SpaceRole.MANAGER));
    verify(spaceService, never()).setManager(any(Space.class), any(), anyBoolean());
  }

  @Test
  void removeUserRoleInSpaceRemovesManagerRoleWhenNotOnlyManager() {
    allowManagement();
    when(spaceService.isMember(space, "mary")).thenReturn(true);

    spaceMcpTool.removeUserRoleInSpace(SPACE_ID, "mary", SpaceRole.MANAGER);
    verify(spaceService).setManager(space, "mary", false);
  }

  @Test
  void removeUserRoleInSpaceRemovesRedactorRoleOfOnlyManager() {
    allowManagement();
    when(spaceService.isMember(space, "mary")).thenReturn(true);
    // Being the only manager does not block removing a different role, here the redactor one.
    when(spaceService.isOnlyManager(space, "mary")).thenReturn(true);

    spaceMcpTool.removeUserRoleInSpace(SPACE_ID, "mary", SpaceRole.REDACTOR);
    verify(spaceService).removeRedactor(space, "mary");
  }

  @Test
  void removeUserRoleInSpaceSetsEditor() {
    allowManagement();
    when(spaceService.isMember(space, "mary")).thenReturn(true);

    List<String> editors = new ArrayList<>();
    // One shared answer records the editor seen by each of the three role-removal calls, in call
    // order.
    Answer<Object> recordEditor = invocation -> editors.add(((Space) invocation.getArgument(0)).getEditor());
    doAnswer(recordEditor).when(spaceService).setManager(any(Space.class), eq("mary"), eq(false));
    doAnswer(recordEditor).when(spaceService).removeRedactor(any(Space.class), eq("mary"));
    doAnswer(recordEditor).when(spaceService).removePublisher(any(Space.class), eq("mary"));

    spaceMcpTool.removeUserRoleInSpace(SPACE_ID, "mary", SpaceRole.MANAGER);
    spaceMcpTool.removeUserRoleInSpace(SPACE_ID, "mary", SpaceRole.REDACTOR);
    spaceMcpTool.removeUserRoleInSpace(SPACE_ID, "mary", SpaceRole.PUBLISHER);

    assertEquals(List.of(USERNAME, USERNAME, USERNAME), editors);
  }

  @Test
  void updateSpaceSettingsSetsEditor() {
    allowManagement();
    ArgumentCaptor<Space> updated = ArgumentCaptor.forClass(Space.class);
    // Throwing from updateSpace ends the call early; the captor still holds the space the tool
    // tried to save.
    when(spaceService.updateSpace(updated.capture())).thenThrow(new IllegalStateException("stop"));

    assertThrows(IllegalStateException.class,
                 () -> spaceMcpTool.updateSpaceSettings(SPACE_ID, "New name", null, null, null));
    assertEquals(USERNAME, updated.getValue().getEditor());
  }

  /**
   * canManageSpace is true for the shared space and the test user, which is the precondition for
   * member and role changes.
   */
  private void allowManagement() {
    when(spaceService.canManageSpace(space, USERNAME)).thenReturn(true);
  }

  /**
   * Sets the parent's visibility to private and makes the user's accessible-spaces query return a
   * ListAccess mock. Tests stub its load calls by offset and limit.
   */
  private ListAccess<Space> mockSubSpaces() {
    space.setVisibility("private");
    @SuppressWarnings("unchecked")
    ListAccess<Space> subSpaces = mock(ListAccess.class);
    when(spaceService.getAccessibleSpacesByFilter(eq(USERNAME), any())).thenReturn(subSpaces);
    return subSpaces;
  }

  /**
   * Builds a tool whose scope is the given space id, or no scope when null, and injects the shared
   * mocked service.
   */
  private SpaceMcpTool toolLimitedTo(Long scopeSpaceId) {
    SpaceMcpTool tool = new SpaceMcpTool() {
      @Override
      protected Long getScopeSpaceId() {
        return scopeSpaceId;
      }
    };
    ReflectionTestUtils.setField(tool, "spaceService", spaceService);
    return tool;
  }

  /**
   * Returns an open static mock of the current domain; callers close it with try-with-resources so
   * the static stub does not outlive the test.
   */
  private static MockedStatic<CommonsUtils> mockCurrentDomain() {
    MockedStatic<CommonsUtils> commonsUtils = mockStatic(CommonsUtils.class);
    commonsUtils.when(CommonsUtils::getCurrentDomain).thenReturn("https://community.example");
    return commonsUtils;
  }

  private static List<Long> spaceIds(SubSpacesPageModel page) {
    return page.subSpaces().stream().map(SpaceModel::getSpaceId).toList();
  }

  /**
   * Builds a sub-space of the parent with the given id and visibility, open registration, template
   * 1 and empty member and manager arrays, so the model can be built without nulls.
   */
  private static Space subSpace(long id, String visibility) {
    Space subSpace = new Space();
    subSpace.setId(String.valueOf(id));
    subSpace.setVisibility(visibility);
    subSpace.setRegistration("open");
    subSpace.setParentSpaceId(SPACE_ID);
    subSpace.setTemplateId(1L);
    subSpace.setMembers(new String[0]);
    subSpace.setManagers(new String[0]);
    return subSpace;
  }

}
