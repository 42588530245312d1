/*
 * Tests getUserActivityStream against an in-memory stream. A mocked list access serves windows of
 * ids from streamIds, getActivity returns null for ids in deletedIds, and isActivityViewable
 * accepts only the caller john and only ids outside hiddenIds. The static ActivityToolUtils
 * converters are replaced so each returned summary carries just its activity id, which lets every
 * test compare the kept ids in order. setUp wires all of this before each test, and tearDown
 * closes the static mock and clears the conversation state. A last test checks that the packaged
 * tool definition explains how offset and limit advance.
 */
package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.springframework.test.util.ReflectionTestUtils.setField;

import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.tool.model.ActivityModel;
import io.melbetro.mcp.server.tool.model.ActivitySummaryModel;
import io.melbetro.mcp.server.tool.util.ActivityToolUtils;
import io.melbetro.mcp.server.util.McpToolUtils;
import io.melbetro.portal.permlink.service.PermanentLinkService;
import io.melbetro.social.translation.service.TranslationService;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.exoplatform.portal.config.UserACL;
import org.exoplatform.portal.config.UserPortalConfigService;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.common.RealtimeListAccess;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.processor.I18NActivityProcessor;
import org.exoplatform.social.core.profileproperty.ProfilePropertyService;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * getUserActivityStream must be consistent with the read ACL: an entry the viewer cannot
 * see is never returned, consecutive pages never mix, and an entry deleted mid-walk is just
 * dropped.
 */
class ActivityMcpToolUserStreamAclTest {

  private final ActivityManager       activityManager = mock(ActivityManager.class);

  private final IdentityManager       identityManager = mock(IdentityManager.class);

  /**
   * Built directly rather than by a container, so only the two managers set in setUp are present;
   * every other collaborator stays null.
   */
  private final ActivityMcpTool       activityMcpTool = new ActivityMcpTool();

  /** the ids of the listed stream, in order */
  private final List<String>          streamIds       = new ArrayList<>();

  /** stream entries john cannot see */
  private final Set<String>           hiddenIds       = new HashSet<>();

  /** stream entries deleted since the stream was listed */
  private final Set<String>           deletedIds      = new HashSet<>();

  /**
   * Opened anew in each setUp and closed in tearDown; Mockito refuses a second static mock of the
   * same class on one thread while the first is still open.
   */
  private MockedStatic<ActivityToolUtils> toolUtils;

  @BeforeEach
  void setUp() {
    setField(activityMcpTool, "activityManager", activityManager);
    setField(activityMcpTool, "identityManager", identityManager);
    // john becomes the caller. The viewability stub below accepts no one else, so if the tool
    // checked visibility with the stream owner's identity every entry would be hidden.
    ConversationState.setCurrent(new ConversationState(new Identity("john")));
    // Answers with a social identity whose remote id is the requested name, so the stream owner
    // "mary" resolves without extra stubbing.
    when(identityManager.getOrCreateUserIdentity(anyString()))
             .thenAnswer(inv -> new org.exoplatform.social.core.identity.model.Identity(inv.<String> getArgument(0)));
    RealtimeListAccess<ExoSocialActivity> listAccess = mock(RealtimeListAccess.class);
    // The second argument is a count, not an end index. With 12 ids, a call with 5 and 5 yields
    // ids "6" to "10", and a call starting at 12 or beyond yields an empty list.
    when(listAccess.loadIdsAsList(anyInt(), anyInt())).thenAnswer(inv -> {
      int from = inv.getArgument(0);
      int to = Math.min(streamIds.size(), from + inv.getArgument(1, Integer.class));
      // Returns a fresh list rather than a view, so the tool never holds a live window onto
      // streamIds.
      return from >= to ? new ArrayList<>() : new ArrayList<>(streamIds.subList(from, to));
    });
    when(activityManager.getActivitiesWithListAccess((org.exoplatform.social.core.identity.model.Identity) any(),
                                                     (org.exoplatform.social.core.identity.model.Identity) any())).thenReturn(listAccess);
    // A deleted id yields null, as if the entry vanished between listing and loading. Any other id
    // yields a new mock whose getId echoes the requested id, which the viewability stub then
    // reads.
    when(activityManager.getActivity(anyString())).thenAnswer(inv -> {
      if (deletedIds.contains(inv.<String> getArgument(0))) {
        return null;
      }
      ExoSocialActivity activity = mock(ExoSocialActivity.class);
      when(activity.getId()).thenReturn(inv.<String> getArgument(0));
      return activity;
    });
    // the ACL check decides on the activity id and the identity it is asked with
    when(activityManager.isActivityViewable((ExoSocialActivity) any(), (Identity) any()))
             .thenAnswer(inv -> {
               Identity viewer = inv.getArgument(1);
               return viewer != null && "john".equals(viewer.getUserId())
                   && !hiddenIds.contains(inv.<ExoSocialActivity> getArgument(0).getId());
             });
    // any() also matches null, so the stub still applies even though the tool passes null for the
    // collaborators it was never given.
    toolUtils = mockStatic(ActivityToolUtils.class);
    // the model only carries its activity id, to know what was kept
    toolUtils.when(() -> ActivityToolUtils.toActivityModel((ActivityManager) any(),
                                                           (SpaceService) any(),
                                                           (IdentityManager) any(),
                                                           (UserACL) any(),
                                                           (PermanentLinkService) any(),
                                                           (ProfilePropertyService) any(),
                                                           (TranslationService) any(),
                                                           (I18NActivityProcessor) any(),
                                                           (UserPortalConfigService) any(),
                                                           anyString(),
                                                           (Identity) any(),
                                                           (Locale) any()))
             .thenAnswer(inv -> {
               ActivityModel model = mock(ActivityModel.class);
               // Argument index 9 is the activity id string. It is parsed as a long, so the stream
               // ids must be numeric, as stream() produces.
               when(model.id()).thenReturn(Long.parseLong(inv.<String> getArgument(9)));
               return model;
             });
    // and it is mapped to a summary bearing the same id
    toolUtils.when(() -> ActivityToolUtils.toActivitySummaryModel(any(ActivityModel.class))).thenAnswer(inv -> {
      ActivitySummaryModel summary = mock(ActivitySummaryModel.class);
      long id = inv.<ActivityModel> getArgument(0).id();
      when(summary.id()).thenReturn(id);
      return summary;
    });
  }

  @AfterEach
  void tearDown() {
    toolUtils.close();
    // Clears john from the thread so the identity does not leak into later tests.
    ConversationState.setCurrent(null);
  }

  /** Fills the stream with the ids 1 to count */
  private void stream(int count) {
    for (int position = 1; position <= count; position++) {
      streamIds.add(String.valueOf(position));
    }
  }

  private List<Long> ids(List<ActivitySummaryModel> models) {
    // Keeps the order of the page, so the assertions check both which ids were kept and their
    // sequence.
    return models.stream().map(ActivitySummaryModel::id).toList();
  }

  @Test
  void entryTheViewerCannotSeeIsAbsentAndVisibleOneIsPresent() throws Exception {
    stream(2);
    hiddenIds.add("2");

    // Id 2 is loaded but fails the viewability check, so only id 1 reaches the page even though
    // the limit allows ten.
    List<Long> result = ids(activityMcpTool.getUserActivityStream("mary", 0, 10));

    assertEquals(List.of(1L), result);
  }

  @Test
  void consecutivePagesNeverRepeatAnEntryAndHoldOnlyVisibleOnes() throws Exception {
    stream(12);
    hiddenIds.addAll(List.of("1", "3", "4", "6", "8"));

    // Offset 0 with limit 5 reads ids 1 to 5, where 1, 3 and 4 are hidden, leaving 2 and 5. Offset
    // 5 with limit 5 reads ids 6 to 10, where 6 and 8 are hidden, leaving 7, 9 and 10. Ids 11 and
    // 12 lie past both windows.
    List<Long> first = ids(activityMcpTool.getUserActivityStream("mary", 0, 5));
    List<Long> second = ids(activityMcpTool.getUserActivityStream("mary", 5, 5));

    // walking over the listed stream: hidden entries consume the offset and never reach a page
    assertEquals(List.of(2L, 5L), first);
    assertEquals(List.of(7L, 9L, 10L), second);
    // The union keeps one copy of each id, so equal sizes prove that no id appears on both pages.
    Set<Long> all = new HashSet<>(first);
    all.addAll(second);
    assertEquals(first.size() + second.size(), all.size());
  }

  @Test
  void visibilityIsCheckedForTheCallerAndNotTheStreamOwner() throws Exception {
    // the stream belongs to mary, the caller is john: everything john asked is viewable
    stream(2);

    // Both ids are visible only if the check is made with john, the conversation identity; asking
    // with mary's identity would empty the result.
    List<Long> result = ids(activityMcpTool.getUserActivityStream("mary", 0, 10));

    assertEquals(List.of(1L, 2L), result);
  }

  @Test
  void entryDeletedBeforeTheCheckIsLeftOutAndTheOthersKept() throws Exception {
    stream(3);
    deletedIds.add("2");

    // getActivity returns null for id 2, and the call still completes with the entries before and
    // after it.
    List<Long> result = ids(activityMcpTool.getUserActivityStream("mary", 0, 10));

    assertEquals(List.of(1L, 3L), result);
  }

  /**
   * The tool definition states how the offset and limit parameters advance over the stream.
   */
  @Test
  void definitionTellsHowThePagesAdvance() {
    // Loaded from the test classpath; assertNotNull fails here if the definitions file is not
    // packaged.
    URL definitions = getClass().getClassLoader().getResource("ai-tool-definitions.json");
    assertNotNull(definitions);
    // orElseThrow fails the test when no definition carries that tool name.
    SimpleToolDefinition tool =
                                                       McpToolUtils.parseToolDefinitions(definitions)
                                                                                            .stream()
                                                                                            .filter(candidate -> "get_user_activity_stream".equals(candidate.getName()))
                                                                                            .findFirst()
                                                                                            .orElseThrow();
    // The phrases must appear word for word, so rewording the description or the input schema
    // breaks these assertions.
    assertTrue(tool.getDescription().contains("a page can hold fewer posts than the limit, or none, while later pages still hold posts"));
    assertTrue(tool.getDescription().contains("The next page always starts at offset + limit"));
    assertTrue(tool.getInputSchema().contains("counting the posts the current user cannot see"));
    assertTrue(tool.getInputSchema().contains("never at offset plus the number of posts returned"));
    assertTrue(tool.getInputSchema().contains("a page can hold fewer posts than this, or none"));
  }

}
