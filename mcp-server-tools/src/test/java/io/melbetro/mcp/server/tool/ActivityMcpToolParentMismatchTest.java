/*
 * Checks that a comment on an activity, given a parent comment from a different activity, is
 * refused. setUp makes the activity viewable and has the parent comment, fetched under the
 * "comment" prefix, report OTHER_ACTIVITY_ID as its parent. The test then expects an
 * IllegalArgumentException whose message names the mismatch but not the other activity's id, and
 * expects no comment to be saved.
 */
package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.exoplatform.services.security.ConversationState;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class ActivityMcpToolParentMismatchTest {

  private static final long  ACTIVITY_ID      = 12L;

  /**
   * A distinctive value, so its absence from the error message is a meaningful check.
   */
  private static final long  OTHER_ACTIVITY_ID = 987_654L;

  private static final long  COMMENT_ID       = 45L;

  private final ActivityManager activityManager = mock(ActivityManager.class);

  private final ActivityMcpTool activityMcpTool = new ActivityMcpTool();

  private final ExoSocialActivity activity    = mock(ExoSocialActivity.class);

  private final ExoSocialActivity parentComment = mock(ExoSocialActivity.class);

  @BeforeEach
  void setUp() {
    ReflectionTestUtils.setField(activityMcpTool, "activityManager", activityManager);
    ReflectionTestUtils.setField(activityMcpTool, "identityManager", mock(IdentityManager.class));
    // john is the current user; the viewability stub accepts any viewer.
    ConversationState.setCurrent(new ConversationState(new org.exoplatform.services.security.Identity("john")));

    when(activityManager.getActivity(String.valueOf(ACTIVITY_ID))).thenReturn(activity);
    when(activityManager.isActivityViewable(eq(activity), any())).thenReturn(true);

    // Comments are looked up under their id with a "comment" prefix, here "comment45".
    when(activityManager.getActivity("comment" + COMMENT_ID)).thenReturn(parentComment);
    when(parentComment.isComment()).thenReturn(true);
    when(parentComment.getParentId()).thenReturn(String.valueOf(OTHER_ACTIVITY_ID));
  }

  @AfterEach
  void tearDown() {
    ConversationState.setCurrent(null);
  }

  @Test
  void parentOfAnotherActivityIsRefusedWithoutRevealingTheOtherActivityId() {
    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                    () -> activityMcpTool.createActivityComment(ACTIVITY_ID,
                                                                                                "a misplaced reply",
                                                                                                COMMENT_ID));

    // The message must not carry 987654, the id of the activity the parent really belongs to.
    assertFalse(refusal.getMessage().contains(String.valueOf(OTHER_ACTIVITY_ID)), refusal.getMessage());
    assertTrue(refusal.getMessage().contains("does not belong to this activity"), refusal.getMessage());
    verify(activityManager, never()).saveComment(any(), any());
  }
}
