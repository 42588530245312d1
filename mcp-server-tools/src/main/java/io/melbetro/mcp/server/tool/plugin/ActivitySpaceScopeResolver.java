/*
 * Answers, for an activity identifier, which space the activity was posted in and whether a named
 * user may edit it, reading through the social activity and identity managers. Both lookups turn
 * comments, missing activities and any runtime failure into a plain negative answer, null for the
 * space and false for editing, so callers never see an exception.
 */
package io.melbetro.mcp.server.tool.plugin;

import static java.lang.Boolean.FALSE;

import io.melbetro.mcp.server.plugin.SpaceScopeResolver;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Raw answers for activity-scoped authorization: where an activity lives, and
 * whether a user may change it.
 */
@Service("activitySpaceScopeResolver")
@Slf4j
public class ActivitySpaceScopeResolver implements SpaceScopeResolver {

  public static final String NAME = "activity";

  @Autowired
  private ActivityManager activityManager;

  @Autowired
  private IdentityManager identityManager;

  @Autowired
  private UserACL userAcl;

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Long spaceOf(String objectId) {
    try {
      ExoSocialActivity activity = activityManager.getActivity(objectId);
      // Comments and activities whose space id is not all digits give null; isNumeric also rejects
      // null, empty and signed values such as "-1".
      if (activity == null || activity.isComment() || !StringUtils.isNumeric(activity.getSpaceId())) {
        return null;
      }
      // A digits-only id too long for a long, such as twenty nines, makes Long.valueOf throw
      // NumberFormatException, which the catch turns into null.
      return Long.valueOf(activity.getSpaceId());
    } catch (RuntimeException e) {
      log.debug("The space of activity '{}' couldn't be read", objectId, e);
      return null;
    }
  }

  @Override
  public Boolean canEdit(String objectId, String userName) {
    // A blank user gets false before any manager is called.
    if (StringUtils.isBlank(userName)) {
      return FALSE;
    }
    try {
      ExoSocialActivity activity = activityManager.getActivity(objectId);
      if (activity == null || activity.isComment()) {
        return FALSE;
      }

      // A deleted or disabled user may change nothing
      Identity person = identityManager.getOrCreateUserIdentity(userName);
      if (person == null || person.isDeleted() || !person.isEnable()) {
        return FALSE;
      }

      // The editability check needs the security identity from the ACL service rather than the
      // social identity, and a missing one gives false.
      org.exoplatform.services.security.Identity aclIdentity = userAcl.getUserIdentity(userName);
      return aclIdentity != null && activityManager.isActivityEditable(activity, aclIdentity);
    } catch (RuntimeException e) {
      log.debug("Whether '{}' may change activity '{}' couldn't be told", userName, objectId, e);
      return FALSE;
    }
  }

}
