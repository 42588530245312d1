package io.melbetro.mcp.server.tool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.mcp.server.tool.plugin.CommentSpaceScopeResolver;

import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Unit tests of {@link CommentSpaceScopeResolver}: a comment id resolves to a
 * space only when the activity it comments on belongs to that space; any other
 * case resolves to no space.
 */
@ExtendWith(MockitoExtension.class)
class CommentSpaceScopeResolverTest {

  @Mock
  private ActivityManager activityManager;

  @InjectMocks
  private CommentSpaceScopeResolver resolver;

  @Test
  void commentBelongsToTheSpaceOfItsActivity() {
    ExoSocialActivity post = activity(false, "12", null);
    ExoSocialActivity comment = activity(true, null, "7");
    ExoSocialActivity reply = activity(true, "99", "7"); // the space of the parent activity wins over the comment's own
    when(activityManager.getActivity("7")).thenReturn(post);
    when(activityManager.getActivity("21")).thenReturn(comment);
    when(activityManager.getActivity("22")).thenReturn(reply);

    assertThat(resolver.getName()).isEqualTo("comment");
    assertThat(resolver.spaceOf("21")).isEqualTo(12L);
    // Id 22 carries space 99 itself, yet resolves to 12: only the space of the parent activity
    // counts.
    assertThat(resolver.spaceOf("22")).isEqualTo(12L);
  }

  @Test
  void activityIsNotAComment() {
    // activities that are not comments resolve to no space, even when they
    // carry a parent id
    ExoSocialActivity post = activity(false, "12", null);
    // A non-comment with a parent id must still resolve to no space, so the comment flag is
    // checked, not just the parent id.
    ExoSocialActivity withParent = activity(false, "12", "7");
    when(activityManager.getActivity("7")).thenReturn(post);
    when(activityManager.getActivity("8")).thenReturn(withParent);

    assertThat(resolver.spaceOf("7")).isNull();
    assertThat(resolver.spaceOf("8")).isNull();
  }

  @Test
  void otherCommentsBelongToNoSpace() {
    ExoSocialActivity userStreamPost = activity(false, null, null);
    ExoSocialActivity commentAsParent = activity(true, "12", "8"); // a comment, used below as a parent
    ExoSocialActivity onUserStream = activity(true, null, "1"); // comment on a user-stream post
    ExoSocialActivity parentMissing = activity(true, null, "404"); // parent activity not found
    ExoSocialActivity parentIsComment = activity(true, null, "2"); // the parent id does not hold
                                                                   // a post
    ExoSocialActivity noParent = activity(true, null, null); // comment without parent
    // The parent's space id has a leading plus sign, and the comment on it (id 17) is expected to
    // resolve to no space.
    ExoSocialActivity signedSpacePost = activity(false, "+12", null);
    ExoSocialActivity onSignedSpace = activity(true, null, "3"); // comment on a post with a signed space id
    when(activityManager.getActivity("1")).thenReturn(userStreamPost);
    // Id 13 points at this comment. It has space 12, but it still resolves to no space, so a
    // parent that is itself a comment is not followed.
    when(activityManager.getActivity("2")).thenReturn(commentAsParent);
    when(activityManager.getActivity("11")).thenReturn(onUserStream);
    when(activityManager.getActivity("12")).thenReturn(parentMissing);
    when(activityManager.getActivity("13")).thenReturn(parentIsComment);
    when(activityManager.getActivity("14")).thenReturn(noParent);
    when(activityManager.getActivity("3")).thenReturn(signedSpacePost);
    when(activityManager.getActivity("17")).thenReturn(onSignedSpace);
    // A failing lookup must be absorbed and give no space rather than propagate the exception.
    when(activityManager.getActivity("15")).thenThrow(new IllegalStateException("database down"));

    assertThat(resolver.spaceOf("11")).isNull();
    assertThat(resolver.spaceOf("12")).isNull();
    assertThat(resolver.spaceOf("13")).isNull();
    assertThat(resolver.spaceOf("14")).isNull();
    assertThat(resolver.spaceOf("15")).isNull(); // a lookup failure resolves to no space
    // Id 16 is not stubbed, so the mock returns null, as for an activity that does not exist.
    assertThat(resolver.spaceOf("16")).isNull(); // unknown id
    assertThat(resolver.spaceOf("17")).isNull();
    // A comment without a parent id (id 14) must not cause a lookup with a null id.
    verify(activityManager, never()).getActivity((String) null);
  }

  /**
   * Builds a mock activity with the given comment flag, space id and parent id. Stubs are lenient
   * because each case reads only some of them, and the strict stubs of MockitoExtension would
   * otherwise fail on the unused ones.
   */
  private static ExoSocialActivity activity(boolean comment, String spaceId, String parentId) {
    ExoSocialActivity activity = mock(ExoSocialActivity.class);
    lenient().when(activity.isComment()).thenReturn(comment);
    lenient().when(activity.getSpaceId()).thenReturn(spaceId);
    lenient().when(activity.getParentId()).thenReturn(parentId);
    return activity;
  }
}
