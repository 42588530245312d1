/*
 * Tests ActivitySpaceScopeResolver, whose ActivityManager, IdentityManager and UserACL are Mockito
 * mocks injected by the extension. spaceOf should turn the space id of a non-comment activity into
 * a long and give null for a comment, an activity without a space, a missing activity or a failing
 * lookup. canEdit should grant only when the activity is a loadable non-comment post, the person
 * resolves to an existing, enabled social identity with an ACL identity, and isActivityEditable
 * agrees. The helpers stub their mocks leniently because a case may return before reading a given
 * property.
 */
package io.melbetro.mcp.server.tool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.mcp.server.tool.plugin.ActivitySpaceScopeResolver;

import org.exoplatform.portal.config.UserACL;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * The resolver classifies an activity by the space that owns it, so every shape of activity
 * has its own case.
 */
@ExtendWith(MockitoExtension.class)
class ActivitySpaceScopeResolverTest {

  @Mock
  private ActivityManager activityManager;

  @Mock
  private IdentityManager identityManager;

  @Mock
  private UserACL         userAcl;

  /**
   * Built by the extension with the three mocks above injected, so each stub set in a test is what
   * the resolver sees.
   */
  @InjectMocks
  private ActivitySpaceScopeResolver resolver;

  @Test
  void spaceActivityBelongsToItsSpace() {
    // Not a comment and owned by space "12", the one shape that should map to a space.
    ExoSocialActivity activity = activity(false, "12");
    when(activityManager.getActivity("7")).thenReturn(activity);

    assertThat(resolver.getName()).isEqualTo("activity");
    // The string space id "12" comes back as the number 12L.
    assertThat(resolver.spaceOf("7")).isEqualTo(12L);
  }

  @Test
  void otherActivitiesBelongToNoSpace() {
    ExoSocialActivity comment = activity(true, "12");
    ExoSocialActivity userStream = activity(false, null);
    when(activityManager.getActivity("1")).thenReturn(comment);
    when(activityManager.getActivity("2")).thenReturn(userStream);
    when(activityManager.getActivity("3")).thenReturn(null);
    // spaceOf is expected to absorb the exception and answer null instead of propagating it.
    when(activityManager.getActivity("4")).thenThrow(new IllegalStateException("database down"));

    assertThat(resolver.spaceOf("1")).isNull();
    assertThat(resolver.spaceOf("2")).isNull();
    assertThat(resolver.spaceOf("3")).isNull();
    assertThat(resolver.spaceOf("4")).isNull();
  }

  @Test
  void canEditIsSocialsEditRuleForThePerson() {
    Identity annaAcl = mock(Identity.class);
    Identity paulAcl = mock(Identity.class);
    ExoSocialActivity post = activity(false, "12");
    ExoSocialActivity comment = activity(true, "12");
    // Lenient because most cases are decided before the edit check is reached. The paul stub after
    // it is strict, so Mockito's strict stubbing fails the test if the resolver ever stops
    // consulting Social for paul.
    lenient().when(activityManager.isActivityEditable((ExoSocialActivity) any(), (Identity) any())).thenReturn(true);
    when(activityManager.isActivityEditable(post, paulAcl)).thenReturn(false);
    lenient().when(activityManager.getActivity("7")).thenReturn(post);
    lenient().when(activityManager.getActivity("1")).thenReturn(comment);
    lenient().when(activityManager.getActivity("4")).thenThrow(new IllegalStateException("database down"));
    org.exoplatform.social.core.identity.model.Identity active = person(false, true);
    org.exoplatform.social.core.identity.model.Identity deleted = person(true, true);
    org.exoplatform.social.core.identity.model.Identity disabled = person(false, false);
    // Every name defaults to an active identity; the three overrides that follow supply a deleted,
    // a disabled and an absent identity.
    lenient().when(identityManager.getOrCreateUserIdentity((String) any())).thenReturn(active);
    lenient().when(identityManager.getOrCreateUserIdentity("gone")).thenReturn(deleted);
    lenient().when(identityManager.getOrCreateUserIdentity("off")).thenReturn(disabled);
    lenient().when(identityManager.getOrCreateUserIdentity("ghost")).thenReturn(null);
    // Every name defaults to annaAcl, while paul gets his own ACL identity so that only his edit
    // check returns false.
    lenient().when(userAcl.getUserIdentity((String) any())).thenReturn(annaAcl);
    lenient().when(userAcl.getUserIdentity("paul")).thenReturn(paulAcl);
    lenient().when(userAcl.getUserIdentity("noacl")).thenReturn(null);

    assertThat(resolver.canEdit("7", "anna")).isTrue();
    assertThat(resolver.canEdit("7", "paul")).as("social says no").isFalse();
    assertThat(resolver.canEdit("1", "anna")).as("a comment").isFalse();
    // "3" is never stubbed, so the mocked manager returns null for it.
    assertThat(resolver.canEdit("3", "anna")).as("a missing activity").isFalse();
    assertThat(resolver.canEdit("4", "anna")).as("a failing lookup").isFalse();
    assertThat(resolver.canEdit("7", "gone")).as("a deleted person").isFalse();
    assertThat(resolver.canEdit("7", "off")).as("a disabled person").isFalse();
    assertThat(resolver.canEdit("7", "ghost")).as("an unknown person").isFalse();
    assertThat(resolver.canEdit("7", "noacl")).as("no ACL identity").isFalse();
    // A blank name would still resolve to the active and anna defaults above, so a false here
    // means the resolver rejects blank names itself.
    assertThat(resolver.canEdit("7", " ")).as("no person").isFalse();
  }

  /**
   * Builds a social identity with the given deleted and enabled flags.
   */
  private static org.exoplatform.social.core.identity.model.Identity person(boolean deleted, boolean enabled) {
    org.exoplatform.social.core.identity.model.Identity identity =
                                                                 mock(org.exoplatform.social.core.identity.model.Identity.class);
    lenient().when(identity.isDeleted()).thenReturn(deleted);
    lenient().when(identity.isEnable()).thenReturn(enabled);
    return identity;
  }

  /**
   * Builds an activity with the given comment flag and space id; a null space id stands for an
   * activity outside any space.
   */
  private static ExoSocialActivity activity(boolean comment, String spaceId) {
    ExoSocialActivity activity = mock(ExoSocialActivity.class);
    lenient().when(activity.isComment()).thenReturn(comment);
    lenient().when(activity.getSpaceId()).thenReturn(spaceId);
    return activity;
  }

}
