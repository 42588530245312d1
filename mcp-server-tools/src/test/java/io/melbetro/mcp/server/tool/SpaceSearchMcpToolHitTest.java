/*
 * Checks how the space search tool turns a query into hits, with the space, identity and activity
 * services mocked and set by reflection into the tool's fields. Each test stubs the page that the
 * visible-spaces list access returns for the current user, calls searchSpaces and asserts on the
 * hits it builds: which queries are refused, how the limit is bounded, how name matches are
 * ordered, how enums and roles are read, when the latest activity date is filled in, and the JSON
 * shape. The static mock of the utility class keeps its real behaviour except the user time zone,
 * which is pinned to UTC so dates format the same on any machine; it is opened before and closed
 * after each test.
 */
package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Answers.CALLS_REAL_METHODS;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;
import static org.springframework.test.util.ReflectionTestUtils.setField;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import io.melbetro.mcp.server.tool.constant.Registration;
import io.melbetro.mcp.server.tool.constant.SpaceRole;
import io.melbetro.mcp.server.tool.constant.Visibility;
import io.melbetro.mcp.server.tool.model.SpaceSearchHitModel;
import io.melbetro.mcp.server.util.McpToolUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.IntStream;

import org.exoplatform.commons.utils.ListAccess;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.common.RealtimeListAccess;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.SpaceFilter;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.json.JsonMapper;

/**
 * Unit tests on the search hits, with the space, identity and activity
 * services mocked. The visibility filtering across spaces is covered by the
 * integration test instead.
 */
class SpaceSearchMcpToolHitTest {

  /**
   * Set as the current identity in setUp; the visible-spaces stub matches only this name, so the
   * tool must resolve the caller from the conversation state to reach the stubbed page.
   */
  private static final String USERNAME = "john";

  private final SpaceService         spaceService    = mock(SpaceService.class);

  private final IdentityManager      identityManager = mock(IdentityManager.class);

  private final ActivityManager      activityManager = mock(ActivityManager.class);

  /**
   * Page source handed out by the mocked space service; each test decides what its load call
   * returns.
   */
  private final ListAccess<Space>    spacesAccess    = mock(ListAccess.class);

  /**
   * Built with new rather than by Spring, so its dependencies are injected by field name in setUp.
   */
  private final SpaceSearchMcpTool   tool            = new SpaceSearchMcpTool();

  private MockedStatic<McpToolUtils> mcpToolUtils;

  @BeforeEach
  void setUp() {
    // The strings must match the tool's field names, otherwise setField throws and every test
    // fails in setup.
    setField(tool, "spaceService", spaceService);
    setField(tool, "identityManager", identityManager);
    setField(tool, "activityManager", activityManager);
    ConversationState.setCurrent(new ConversationState(new Identity(USERNAME)));
    when(spaceService.getVisibleSpacesWithListAccess(eq(USERNAME), any(SpaceFilter.class))).thenReturn(spacesAccess);
    // CALLS_REAL_METHODS keeps every other static helper of the class real, so only the time zone
    // lookup is replaced.
    mcpToolUtils = mockStatic(McpToolUtils.class, withSettings().defaultAnswer(CALLS_REAL_METHODS));
    // With UTC, 1_760_000_000_000 ms formats as 2025-10-09T08:53:20, which the member test checks
    // as a prefix.
    mcpToolUtils.when(McpToolUtils::getUserTimeZone).thenReturn(TimeZone.getTimeZone("UTC"));
  }

  @AfterEach
  void tearDown() {
    // Static mocks are bound to the thread, and an open one would make the next mockStatic on the
    // same class fail.
    mcpToolUtils.close();
    // Clears the identity so no later test inherits it.
    ConversationState.setCurrent(null);
  }

  @Test
  void blankQueryIsRefused() {
    // A query without a searchable word is refused before any lookup.
    assertThrows(IllegalArgumentException.class, () -> tool.searchSpaces(" ", null));
    // A null query is refused even when a valid limit is given.
    assertThrows(IllegalArgumentException.class, () -> tool.searchSpaces(null, 5));
    // Lone fuzziness markers, punctuation, and words that start with a tilde all count as having
    // no searchable word.
    assertThrows(IllegalArgumentException.class, () -> tool.searchSpaces("~", null));
    assertThrows(IllegalArgumentException.class, () -> tool.searchSpaces("!!!", null));
    assertThrows(IllegalArgumentException.class, () -> tool.searchSpaces("~abc", null));
    assertThrows(IllegalArgumentException.class, () -> tool.searchSpaces("~abc ~def", null));

    // None of these inputs may reach the space service.
    verify(spaceService, never()).getVisibleSpacesWithListAccess(anyString(), any());
  }

  @Test
  void searchUsesTheDirectoryVisibilityAndTheDefaultLimit() throws Exception {
    // Sixty spaces is more than any allowed limit, so the number of hits returned shows which
    // limit was applied.
    when(spacesAccess.load(anyInt(), anyInt())).thenReturn(spaces(60));

    // The query is trimmed before it reaches the filter.
    assertEquals(10, tool.searchSpaces("  dravelin ", null).size());

    var filter = ArgumentCaptor.forClass(SpaceFilter.class);
    verify(spaceService).getVisibleSpacesWithListAccess(eq(USERNAME), filter.capture());
    // No sorting sits on the filter, so the relevance order is kept.
    assertEquals(new SpaceFilter("dravelin").getSpaceNameSearchCondition(),
                 filter.getValue().getSpaceNameSearchCondition());
    assertTrue(filter.getValue().isSortingEmpty(), "a sorting would replace the relevance order");
    // The storage is read as one page of 50 from offset 0 even though the default limit cuts the
    // result to 10.
    verify(spacesAccess).load(0, 50);
  }

  @Test
  void limitIsBounded() throws Exception {
    when(spacesAccess.load(anyInt(), anyInt())).thenReturn(spaces(60));

    // Worked bounds: 500 is capped at 50, -3 is raised to 1, 0 falls back to the default 10 and 3
    // is kept.
    assertEquals(50, tool.searchSpaces("client", 500).size());
    assertEquals(1, tool.searchSpaces("client", -3).size());
    assertEquals(10, tool.searchSpaces("client", 0).size());
    assertEquals(3, tool.searchSpaces("client", 3).size());
  }

  @Test
  void aNameMatchComesBeforeADescriptionMatch() throws Exception {
    // The mocked page puts a space whose name misses the query first.
    var namedByDescription = space(1L, "Marketing");
    var namedProperly = space(2L, "Dravelin tender 2026");
    var separatedByDescription = space(3L, "Client Dravelin internal");
    var namedTwice = space(4L, "Client DRAVELIN");
    // No description is set on any of them; space 1 plays the storage hit whose name lacks the
    // word, so its place shows how non-name matches rank.
    when(spacesAccess.load(0, 50)).thenReturn(new Space[] { namedByDescription,
                                                            namedProperly,
                                                            separatedByDescription,
                                                            namedTwice });

    // Name-matching spaces first, in the order handed over by the storage.
    assertEquals(List.of(2L, 3L, 4L, 1L), tool.searchSpaces("dravelin", null).stream()
                                                                              .map(SpaceSearchHitModel::spaceId)
                                                                              .toList());

    // Here space 4's name equals the query once case and the accent are ignored and comes first,
    // space 3 holds both words, and space 2 lacks "client" and falls back behind space 1 in
    // storage order.
    assertEquals(List.of(4L, 3L, 1L, 2L), tool.searchSpaces("Client Drav\u00e8lin", null).stream()
                                                                                       .map(SpaceSearchHitModel::spaceId)
                                                                                       .toList());

    // A fuzziness suffix does not change the order.
    assertEquals(List.of(2L, 3L, 4L, 1L), tool.searchSpaces("dravelin~0.8", null).stream()
                                                                                  .map(SpaceSearchHitModel::spaceId)
                                                                                  .toList());
    // Once the ~0.8 suffix is dropped from each word this is the same two-word query, so the
    // expected order is the same as above.
    assertEquals(List.of(4L, 3L, 1L, 2L), tool.searchSpaces("Client~0.8 DRAVELIN~0.8", null).stream()
                                                                                             .map(SpaceSearchHitModel::spaceId)
                                                                                             .toList());

    var ting = space(5L, "Ting club");
    when(spacesAccess.load(0, 50)).thenReturn(new Space[] { namedByDescription, ting });
    // "ting" sits inside "Marketing" but stands as a whole word only in "Ting club", so only space
    // 5 counts as a name match.
    assertEquals(List.of(5L, 1L), tool.searchSpaces("ting", null).stream().map(SpaceSearchHitModel::spaceId).toList());
  }

  @Test
  void hitsKeepTheSearchOrder() throws Exception {
    // Both names match, so the storage order must survive unchanged.
    when(spacesAccess.load(0, 50))
        .thenReturn(new Space[] { space(1L, "Client DRAVELIN"), space(2L, "Dravelin tender") });

    var hits = tool.searchSpaces("dravelin", null);
    assertEquals(List.of(1L, 2L), hits.stream().map(SpaceSearchHitModel::spaceId).toList());
    // The name is returned as stored, not lower-cased like the comparison.
    assertEquals("Client DRAVELIN", hits.getFirst().name());
  }

  @Test
  void visibilityAndRegistrationAreReadWhateverTheServerLocale() throws Exception {
    var space = space(1L, "Client DRAVELIN");
    // "validation" is expected as REQUEST_JOIN, and the fixture's "private" visibility as LISTED.
    space.setRegistration("validation");
    when(spacesAccess.load(0, 50)).thenReturn(new Space[] { space });
    // The default locale is JVM-wide, so it is saved and restored in the finally block to keep
    // other tests unaffected.
    var defaultLocale = Locale.getDefault();
    // Turkish upper-cases "i" to a dotted capital, which no enum constant holds.
    Locale.setDefault(Locale.of("tr", "TR"));
    try {
      var hit = tool.searchSpaces("dravelin", null).getFirst();
      assertEquals(Visibility.LISTED, hit.visibility());
      assertEquals(Registration.REQUEST_JOIN, hit.registration());
    } finally {
      Locale.setDefault(defaultLocale);
    }
  }

  @Test
  void memberHitCarriesRolesAndLatestActivityDate() throws Exception {
    var space = space(1L, "Client DRAVELIN");
    when(spacesAccess.load(0, 50)).thenReturn(new Space[] { space });
    // Member and manager each add a role; canViewSpace true is what lets the activity stream be
    // read.
    when(spaceService.isMember(space, USERNAME)).thenReturn(true);
    when(spaceService.isManager(space, USERNAME)).thenReturn(true);
    when(spaceService.canViewSpace(space, USERNAME)).thenReturn(true);
    stubLatestActivity();

    var hit = tool.searchSpaces("dravelin", null).getFirst();
    assertTrue(hit.member());
    assertTrue(hit.myRoles().contains(SpaceRole.MEMBER));
    assertTrue(hit.myRoles().contains(SpaceRole.MANAGER));
    assertNotNull(hit.lastActivityDate());
    // Only the prefix up to the seconds is checked, so the zone suffix format stays free.
    assertTrue(hit.lastActivityDate().startsWith("2025-10-09T08:53:20"), hit.lastActivityDate());
  }

  @Test
  void nonMemberHitHasNoActivityDate() throws Exception {
    var space = space(1L, "Client DRAVELIN");
    when(spacesAccess.load(0, 50)).thenReturn(new Space[] { space });
    // isMember is left unstubbed and so false; canViewSpace false keeps the stream lookup from
    // happening.
    when(spaceService.canViewSpace(space, USERNAME)).thenReturn(false);
    stubLatestActivity();

    var hit = tool.searchSpaces("dravelin", null).getFirst();
    assertFalse(hit.member());
    assertTrue(hit.myRoles().isEmpty());
    assertNull(hit.lastActivityDate());
    // A non-member must not trigger a stream lookup at all.
    verify(activityManager, never()).getActivitiesOfSpaceWithListAccess(any(org.exoplatform.social.core.identity.model.Identity.class));
  }

  @Test
  void unreadableStreamLeavesTheDateOut() throws Exception {
    var space = space(1L, "Client DRAVELIN");
    when(spacesAccess.load(0, 50)).thenReturn(new Space[] { space });
    when(spaceService.canViewSpace(space, USERNAME)).thenReturn(true);
    // Fails the first step of the stream lookup, before the activity manager is ever asked.
    when(identityManager.getOrCreateSpaceIdentity("client_dravelin")).thenThrow(new IllegalStateException("boom"));

    // A failing stream lookup only leaves the date out.
    var hits = tool.searchSpaces("dravelin", null);
    // The hit is still returned, so the failure is absorbed per space rather than failing the
    // search.
    assertEquals(1, hits.size());
    assertNull(hits.getFirst().lastActivityDate());
  }

  @Test
  void emptyStreamLeavesTheDateOut() throws Exception {
    var space = space(1L, "Client DRAVELIN");
    when(spacesAccess.load(0, 50)).thenReturn(new Space[] { space });
    when(spaceService.canViewSpace(space, USERNAME)).thenReturn(true);
    var spaceIdentity = new org.exoplatform.social.core.identity.model.Identity("space", "client_dravelin");
    when(identityManager.getOrCreateSpaceIdentity("client_dravelin")).thenReturn(spaceIdentity);
    @SuppressWarnings("unchecked")
    var stream = (RealtimeListAccess<ExoSocialActivity>) mock(RealtimeListAccess.class);
    // The tool asks for one activity from offset 0; an empty list means the space has no activity
    // yet.
    when(stream.loadAsList(0, 1)).thenReturn(List.of());
    when(activityManager.getActivitiesOfSpaceWithListAccess(spaceIdentity)).thenReturn(stream);

    // An empty stream is no read failure, nothing may end up in the log.
    var logger = (Logger) LoggerFactory.getLogger(SpaceSearchMcpTool.class);
    var appender = new ListAppender<ILoggingEvent>();
    appender.start();
    // Collects every event the tool's logger emits during the call.
    logger.addAppender(appender);
    // Pin the level and restore it afterwards.
    var previousLevel = logger.getLevel();
    // DEBUG makes even a debug-level message about the empty stream show up in the appender.
    logger.setLevel(Level.DEBUG);
    List<SpaceSearchHitModel> hits;
    try {
      hits = tool.searchSpaces("dravelin", null);
    } finally {
      // Level and appender are reset even if the search throws, since the logger is shared across
      // tests.
      logger.setLevel(previousLevel);
      logger.detachAppender(appender);
    }
    assertEquals(1, hits.size());
    assertNull(hits.getFirst().lastActivityDate());
    assertTrue(appender.list.isEmpty(), () -> "An empty stream is no read failure: " + appender.list);
  }

  @Test
  void hitJsonStatesNonMembershipAndShortensTheDescription() throws Exception {
    var space = space(1L, "Client DRAVELIN");
    // A 1000-character description that has to be cut.
    space.setDescription("x".repeat(1_000));
    when(spacesAccess.load(0, 50)).thenReturn(new Space[] { space });

    var hit = tool.searchSpaces("dravelin", null).getFirst();
    // Pinned JSON output: the non-membership is explicit and the property name
    // of the space identifier is space_id (not id). No activity date appears
    // for the non-membership.
    var json = JsonMapper.builder().build().writeValueAsString(hit);
    assertTrue(json.contains("\"is_member\":false"), json);
    assertTrue(json.contains("\"space_id\":1"), json);
    assertFalse(json.contains("last_activity_date"), json);
    // The 1000 characters are cut to exactly 300.
    assertEquals(300, hit.description().length());
  }

  /**
   * Stubs the chain the tool walks for a member: space identity by pretty name, then its activity
   * stream, then the first activity's update date.
   */
  private void stubLatestActivity() {
    var spaceIdentity = new org.exoplatform.social.core.identity.model.Identity("space", "client_dravelin");
    when(identityManager.getOrCreateSpaceIdentity("client_dravelin")).thenReturn(spaceIdentity);
    var latest = mock(ExoSocialActivity.class);
    when(latest.getUpdated()).thenReturn(new Date(1_760_000_000_000L));
    @SuppressWarnings("unchecked")
    var stream = (RealtimeListAccess<ExoSocialActivity>) mock(RealtimeListAccess.class);
    // Only the latest activity is loaded.
    when(stream.loadAsList(0, 1)).thenReturn(List.of(latest));
    when(activityManager.getActivitiesOfSpaceWithListAccess(spaceIdentity)).thenReturn(stream);
  }

  private Space[] spaces(int count) {
    // Ids run from 1 to count and names are "Client <id>"; every space matches the "client" query
    // by name.
    return IntStream.rangeClosed(1, count).mapToObj(id -> space(id, "Client " + id)).toArray(Space[]::new);
  }

  private Space space(long id, String name) {
    var space = new Space();
    space.setId(String.valueOf(id));
    space.setDisplayName(name);
    // All fixture spaces share this pretty name, which the identity stubs key on.
    space.setPrettyName("client_dravelin");
    space.setVisibility("private");
    space.setRegistration("open");
    return space;
  }

}
