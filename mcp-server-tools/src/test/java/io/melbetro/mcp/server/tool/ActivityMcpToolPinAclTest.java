/*
 * Checks the order of permission checks in pinActivity and unpinActivity. Each test stubs
 * isActivityViewable and canPinActivity. When the activity can't be viewed, the call must fail
 * with IllegalAccessException before canPinActivity is even asked. When it is viewable but pinning
 * isn't allowed, the call must still fail, and pinActivity or unpinActivity never reaches the
 * manager. setUp injects the mocked managers by reflection and sets john as the current user, and
 * tearDown clears that user after each test.
 */
package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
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

class ActivityMcpToolPinAclTest {

  private static final long ACTIVITY_ID      = 12L;

  private final ActivityManager activityManager  = mock(ActivityManager.class);

  private final IdentityManager identityManager  = mock(IdentityManager.class);

  private final ActivityMcpTool activityMcpTool = new ActivityMcpTool();

  private final ExoSocialActivity activity     = mock(ExoSocialActivity.class);

  @BeforeEach
  void setUp() {
    ReflectionTestUtils.setField(activityMcpTool, "activityManager", activityManager);
    ReflectionTestUtils.setField(activityMcpTool, "identityManager", identityManager);
    ConversationState.setCurrent(new ConversationState(new org.exoplatform.services.security.Identity("john")));

    when(activityManager.getActivity(String.valueOf(ACTIVITY_ID))).thenReturn(activity);
    // Gives the mock the id it was fetched by, so any id the tool reads from it matches
    // ACTIVITY_ID.
    when(activity.getId()).thenReturn(String.valueOf(ACTIVITY_ID));
    // Any login resolves to an identity with id 7, so the permission calls get a non-null user
    // identity.
    when(identityManager.getOrCreateUserIdentity(anyString()))
                         .thenReturn(new org.exoplatform.social.core.identity.model.Identity("7"));
  }

  @AfterEach
  void tearDown() {
    ConversationState.setCurrent(null);
  }

  @Test
  void pinOnAnActivityTheUserCannotViewIsRefusedBeforeThePinPermission() {
    when(activityManager.isActivityViewable(eq(activity), any())).thenReturn(false);
    // canPinActivity would allow the pin, so only the viewability check can cause the refusal.
    when(activityManager.canPinActivity(any(), (org.exoplatform.social.core.identity.model.Identity) any())).thenReturn(true);

    assertThrows(IllegalAccessException.class, () -> activityMcpTool.pinActivity(ACTIVITY_ID));

    // Shows viewability is checked first, because canPinActivity is never consulted.
    verify(activityManager, never()).canPinActivity(any(), (org.exoplatform.social.core.identity.model.Identity) any());
    verify(activityManager, never()).pinActivity(anyString(), anyString());
  }

  @Test
  void pinOnAViewableActivityTheUserCannotPinIsRefused() {
    when(activityManager.isActivityViewable(eq(activity), any())).thenReturn(true);
    // The activity is viewable, so the refusal comes from the pin permission alone.
    when(activityManager.canPinActivity(any(), (org.exoplatform.social.core.identity.model.Identity) any())).thenReturn(false);

    assertThrows(IllegalAccessException.class, () -> activityMcpTool.pinActivity(ACTIVITY_ID));

    verify(activityManager, never()).pinActivity(anyString(), anyString());
  }

  @Test
  void unpinOnAnActivityTheUserCannotViewIsRefusedBeforeThePinPermission() {
    when(activityManager.isActivityViewable(eq(activity), any())).thenReturn(false);
    // As for pin, canPinActivity returns true, so the refusal must come from viewability.
    when(activityManager.canPinActivity(any(), (org.exoplatform.social.core.identity.model.Identity) any())).thenReturn(true);

    assertThrows(IllegalAccessException.class, () -> activityMcpTool.unpinActivity(ACTIVITY_ID));

    verify(activityManager, never()).canPinActivity(any(), (org.exoplatform.social.core.identity.model.Identity) any());
    verify(activityManager, never()).unpinActivity(anyString());
  }

  @Test
  void unpinOnAViewableActivityTheUserCannotPinIsRefused() {
    when(activityManager.isActivityViewable(eq(activity), any())).thenReturn(true);
    // Unpinning is governed by the same canPinActivity permission as pinning.
    when(activityManager.canPinActivity(any(), (org.exoplatform.social.core.identity.model.Identity) any())).thenReturn(false);

    assertThrows(IllegalAccessException.class, () -> activityMcpTool.unpinActivity(ACTIVITY_ID));

    verify(activityManager, never()).unpinActivity(anyString());
  }
}
