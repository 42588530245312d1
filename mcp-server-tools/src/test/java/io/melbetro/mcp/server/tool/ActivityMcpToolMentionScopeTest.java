/*
 * Tests that ActivityMcpTool refuses posts, comments and edits whose text mentions users outside
 * the space a call is limited to, and lets them go on otherwise. Each test sets the scope through
 * two mutable fields, which an anonymous subclass returns from getScopeSpaceId, while setUp wires
 * mocked managers into the tool and into MentionUtils by reflection. A refused call throws
 * IllegalAccessException. An allowed create or comment is expected to fail later with
 * ObjectNotFoundException, since neither POST_SPACE_ID nor MISSING_ACTIVITY is stubbed, and that
 * failure shows the mention check passed. Edits go through updateQuietly and are judged by whether
 * updateActivity was called on the mock.
 */
package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.mcp.server.model.ActingIdentity;
import io.melbetro.mcp.server.util.McpToolUtils;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.exoplatform.social.core.utils.MentionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.test.util.ReflectionTestUtils;

class ActivityMcpToolMentionScopeTest {

  /**
   * The space the call is limited to; setUp stubs only this id in spaceService, so any other scope
   * id resolves to no space.
   */
  private static final long    SCOPE_SPACE_ID     = 12L;

  /**
   * Target space of new posts, never stubbed, so a post that passes the mention check still fails
   * afterwards.
   */
  private static final long    POST_SPACE_ID      = 99L;

  private static final long    ACTIVITY_ID        = 34L;

  /**
   * Never stubbed in activityManager, so a comment that passes the mention check fails when its
   * activity is looked up.
   */
  private static final long    MISSING_ACTIVITY   = 35L;

  /**
   * Both mentioned logins are stubbed as members of the scope space.
   */
  private static final String  MEMBER_MENTION     = "Please check @mary and @paul";

  /**
   * john is stubbed as a non-member, so this text is refused under a scope.
   */
  private static final String  OUTSIDER_MENTION   = "Please check @mary and @john";

  private static final String  NO_MENTION         = "Please check";

  private final ActivityManager activityManager   = mock(ActivityManager.class);

  private final IdentityManager identityManager   = mock(IdentityManager.class);

  private final SpaceService   spaceService       = mock(SpaceService.class);

  private final Space          scopeSpace         = mock(Space.class);

  private final ExoSocialActivity activity        = mock(ExoSocialActivity.class);

  /**
   * Read by the overriding getScopeSpaceId; null means the call has no space limit.
   */
  private Long                 scopeSpaceId;

  /**
   * When true, getScopeSpaceId throws instead, as if the acting identity can't be read.
   */
  private boolean              scopeUnreadable;

  /**
   * Kept apart from the tool's identityManager and installed into MentionUtils, so the identities
   * that mention parsing resolves are stubbed separately from the tool's own lookups.
   */
  private final IdentityManager mentionIdentityManager = mock(IdentityManager.class);

  /**
   * Only the scope lookup is replaced, so each test can pick a scope, no scope or a failure
   * without building an acting identity.
   */
  private final ActivityMcpTool tool              = new ActivityMcpTool() {
                                                    @Override
                                                    protected Long getScopeSpaceId() {
                                                      if (scopeUnreadable) {
                                                        throw new IllegalStateException("No acting identity");
                                                      }
                                                      return scopeSpaceId;
                                                    }
                                                  };

  @BeforeEach
  void setUp() {
    // Each login maps to an enabled identity, so every @login in the test texts counts as a real
    // user mention; sam is used by the super-manager test.
    for (String login : new String[] { "mary", "paul", "john", "sam" }) {
      Identity identity = mock(Identity.class);
      when(identity.isEnable()).thenReturn(true);
      when(mentionIdentityManager.getOrCreateUserIdentity(login)).thenReturn(identity);
    }
    // MentionUtils reads identityManager from a static field, so the mock is set on the class
    // itself and has to be cleared in tearDown.
    ReflectionTestUtils.setField(MentionUtils.class, "identityManager", mentionIdentityManager);
    ReflectionTestUtils.setField(tool, "activityManager", activityManager);
    ReflectionTestUtils.setField(tool, "identityManager", identityManager);
    ReflectionTestUtils.setField(tool, "spaceService", spaceService);
    // Sets root as the current conversation user; tearDown clears it again.
    ConversationState.setCurrent(new ConversationState(new org.exoplatform.services.security.Identity("root")));

    when(spaceService.getSpaceById(SCOPE_SPACE_ID)).thenReturn(scopeSpace);
    when(spaceService.isMember(scopeSpace, "mary")).thenReturn(true);
    when(spaceService.isMember(scopeSpace, "paul")).thenReturn(true);
    when(spaceService.isMember(scopeSpace, "john")).thenReturn(false);
    when(activityManager.getActivity(String.valueOf(ACTIVITY_ID))).thenReturn(activity);
    // Every edit is allowed, so an update that clears the mention check reaches updateActivity.
    when(activityManager.isActivityEditable(any(), any())).thenReturn(true);
    when(activity.getPublicationStartTime()).thenReturn(null);
  }

  @AfterEach
  void tearDown() {
    // Static state outlives the test instance, so both values are reset to keep the mocks out of
    // other tests.
    ReflectionTestUtils.setField(MentionUtils.class, "identityManager", null);
    ConversationState.setCurrent(null);
  }

  @Test
  void postsOfACallLimitedToASpaceMentioningAnOutsiderAreRefused() {
    scopeSpaceId = SCOPE_SPACE_ID;

    IllegalAccessException refused = assertThrows(IllegalAccessException.class,
                                                  () -> tool.createActivity(POST_SPACE_ID, OUTSIDER_MENTION, null));
    // The refusal message names the outsider in quotes.
    assertTrue(refused.getMessage().contains("'john'"), refused.getMessage());

    assertThrows(IllegalAccessException.class,
                 () -> tool.createActivityWithImage(POST_SPACE_ID, OUTSIDER_MENTION, null, "aW1hZ2U=", null, null, null, null));

    assertThrows(IllegalAccessException.class, () -> tool.updateActivity(ACTIVITY_ID, OUTSIDER_MENTION, null));

    // Once the mention check refuses, nothing may be saved or updated.
    verify(activityManager, never()).saveActivityNoReturn((Identity) any(), (ExoSocialActivity) any());
    verify(activityManager, never()).updateActivity(any(), anyBoolean());
  }

  @Test
  void commentsOfACallLimitedToASpaceMentioningAnOutsiderAreRefused() {
    scopeSpaceId = SCOPE_SPACE_ID;

    assertThrows(IllegalAccessException.class, () -> tool.createActivityComment(MISSING_ACTIVITY, OUTSIDER_MENTION, null));
    assertThrows(IllegalAccessException.class,
                 () -> tool.createActivityCommentWithImage(MISSING_ACTIVITY, OUTSIDER_MENTION, null, "aW1hZ2U=", null, null, null, null));

    // The mention check runs before the parent activity is loaded, so MISSING_ACTIVITY is never
    // fetched.
    verify(activityManager, never()).getActivity(String.valueOf(MISSING_ACTIVITY));
    verify(activityManager, never()).saveComment(any(), any());
  }

  @Test
  void aCommentIsCheckedOnTheMentionsOfItsRenderedMarkdown() {
    scopeSpaceId = SCOPE_SPACE_ID;

    // Markdown around a mention is rendered before the check, so bold, code and italic forms of
    // @john are all refused.
    IllegalAccessException refused = assertThrows(IllegalAccessException.class,
                                                  () -> tool.createActivityComment(MISSING_ACTIVITY, "Please check **@john**", null));
    assertTrue(refused.getMessage().contains("'john'"), refused.getMessage());

    assertThrows(IllegalAccessException.class, () -> tool.createActivityComment(MISSING_ACTIVITY, "Please check `@john`", null));

    assertThrows(IllegalAccessException.class,
                 () -> tool.createActivityCommentWithImage(MISSING_ACTIVITY, "Please check _@john_", null, "aW1hZ2U=", null, null, null, null));

    // A bold mention of a member passes and fails only on the missing activity.
    assertThrows(ObjectNotFoundException.class,
                 () -> tool.createActivityComment(MISSING_ACTIVITY, "Please check **@mary**", null));

    verify(activityManager, never()).saveComment(any(), any());
  }

  @Test
  void textsOfACallLimitedToASpaceMentioningMembersOnlyGoOn() throws Exception {
    scopeSpaceId = SCOPE_SPACE_ID;

    assertThrows(ObjectNotFoundException.class, () -> tool.createActivity(POST_SPACE_ID, MEMBER_MENTION, null));
    assertThrows(ObjectNotFoundException.class, () -> tool.createActivity(POST_SPACE_ID, NO_MENTION, null));
    assertThrows(ObjectNotFoundException.class, () -> tool.createActivityComment(MISSING_ACTIVITY, MEMBER_MENTION, null));
    assertThrows(ObjectNotFoundException.class, () -> tool.createActivityComment(MISSING_ACTIVITY, NO_MENTION, null));

    updateQuietly(MEMBER_MENTION);

    // The three member-mention calls (create, comment and edit) read the scope space, while the
    // two NO_MENTION calls don't, which gives times(3).
    verify(spaceService, times(3)).getSpaceById(SCOPE_SPACE_ID);
    verify(activityManager).updateActivity(activity, true);
  }

  @Test
  void aPostEditOfACallLimitedToASpaceIsCheckedOnEveryMention() {
    scopeSpaceId = SCOPE_SPACE_ID;
    // The stored title already mentions john, yet the edit is refused: every mention in the new
    // text is checked, not only the added ones.
    when(activity.getTitle()).thenReturn("<p>Hello @john</p>");

    assertThrows(IllegalAccessException.class, () -> tool.updateActivity(ACTIVITY_ID, "Hello @john typo fixed", null));

    verify(activityManager, never()).updateActivity(any(), anyBoolean());
  }

  @Test
  void aSuperManagerOfTheSpaceMayBeMentioned() throws Exception {
    scopeSpaceId = SCOPE_SPACE_ID;
    // sam is not a member but is a super manager of the space, and such a mention is accepted.
    when(spaceService.isMember(scopeSpace, "sam")).thenReturn(false);
    when(spaceService.isSuperManager(scopeSpace, "sam")).thenReturn(true);

    assertThrows(ObjectNotFoundException.class, () -> tool.createActivity(POST_SPACE_ID, "Please check @sam", null));
    assertThrows(ObjectNotFoundException.class, () -> tool.createActivityComment(MISSING_ACTIVITY, "Please check @sam", null));
    updateQuietly("Please check @sam");
    verify(activityManager).updateActivity(activity, true);
  }

  @Test
  void aRoleMentionIsNotAUser() throws Exception {
    scopeSpaceId = SCOPE_SPACE_ID;

    // A role-style mention such as @member:12 is not a user, so no scope space lookup happens and
    // the edit goes through.
    updateQuietly("Please check @member:12");

    verify(activityManager).updateActivity(activity, true);
    verify(spaceService, never()).getSpaceById(SCOPE_SPACE_ID);
  }

  @Test
  void aCallLimitedToAMissingSpaceMentionsNoOne() {
    // Space 13 isn't stubbed, so getSpaceById returns null and no user mention can pass, while a
    // text without mentions still goes on.
    scopeSpaceId = 13L;

    assertThrows(IllegalAccessException.class, () -> tool.createActivity(POST_SPACE_ID, MEMBER_MENTION, null));
    assertThrows(IllegalAccessException.class, () -> tool.createActivityComment(MISSING_ACTIVITY, MEMBER_MENTION, null));
    assertThrows(ObjectNotFoundException.class, () -> tool.createActivity(POST_SPACE_ID, NO_MENTION, null));
  }

  @Test
  void anUnlimitedCallMayMentionAnyone() throws Exception {
    scopeSpaceId = null;

    assertThrows(ObjectNotFoundException.class, () -> tool.createActivity(POST_SPACE_ID, OUTSIDER_MENTION, null));
    assertThrows(ObjectNotFoundException.class, () -> tool.createActivityComment(MISSING_ACTIVITY, OUTSIDER_MENTION, null));
    updateQuietly(OUTSIDER_MENTION);

    verify(spaceService, never()).isMember(any(Space.class), any(String.class));
    verify(activityManager).updateActivity(activity, true);
  }

  @Test
  void anUnreadableCallIdentityRefusesATextThatMentionsSomeone() {
    // getScopeSpaceId throws before scopeSpaceId is read. Texts with mentions are refused with a
    // message saying the identity can't be read, while texts without mentions never need the
    // scope.
    scopeUnreadable = true;

    IllegalAccessException refused = assertThrows(IllegalAccessException.class,
                                                  () -> tool.createActivity(POST_SPACE_ID, MEMBER_MENTION, null));
    assertTrue(refused.getMessage().contains("can't be read"), refused.getMessage());
    assertThrows(IllegalAccessException.class, () -> tool.createActivityComment(MISSING_ACTIVITY, MEMBER_MENTION, null));

    assertThrows(ObjectNotFoundException.class, () -> tool.createActivity(POST_SPACE_ID, NO_MENTION, null));
    assertThrows(ObjectNotFoundException.class, () -> tool.createActivityComment(MISSING_ACTIVITY, NO_MENTION, null));
  }

  @Test
  void theScopeSpaceIsTheOneTheActingIdentityCarries() {
    // The real getScopeSpaceId, without the override, is checked against the static
    // acting-identity lookup of McpToolUtils.
    ActivityMcpTool realTool = new ActivityMcpTool();
    ActingIdentity limited = mock(ActingIdentity.class);
    when(limited.spaceScope()).thenReturn(7L);
    ActingIdentity unlimited = mock(ActingIdentity.class);
    when(unlimited.spaceScope()).thenReturn(null);

    // The static mock is active only inside the try block.
    try (MockedStatic<McpToolUtils> mocked = mockStatic(McpToolUtils.class)) {
      mocked.when(McpToolUtils::getCurrentActingIdentity).thenReturn(limited);
      assertEquals(7L, realTool.getScopeSpaceId());

      mocked.when(McpToolUtils::getCurrentActingIdentity).thenReturn(unlimited);
      assertNull(realTool.getScopeSpaceId());

      // A missing acting identity gives no scope, the same as an identity without one.
      mocked.when(McpToolUtils::getCurrentActingIdentity).thenReturn(null);
      assertNull(realTool.getScopeSpaceId());

      // An IllegalStateException from the lookup reaches the caller instead of being read as no
      // scope.
      mocked.when(McpToolUtils::getCurrentActingIdentity).thenThrow(new IllegalStateException("refused"));
      assertThrows(IllegalStateException.class, realTool::getScopeSpaceId);
    }
  }

  /**
   * Runs an edit and swallows whatever it throws, so the caller can verify only whether
   * updateActivity was reached.
   */
  private void updateQuietly(String text) {
    try {
      tool.updateActivity(ACTIVITY_ID, text, null);
    } catch (Exception e) {
      // the outcome is not checked here, only the calls made on the mocks
    }
  }
}
