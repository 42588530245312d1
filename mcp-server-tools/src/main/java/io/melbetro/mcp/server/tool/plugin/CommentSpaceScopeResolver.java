/*
 * Finds the space of a comment in two reads: the comment itself, then its parent activity, whose
 * numeric space id is the answer. Any broken link in that chain, or a runtime failure, gives null
 * rather than an exception.
 */
package io.melbetro.mcp.server.tool.plugin;

import io.melbetro.mcp.server.plugin.SpaceScopeResolver;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Raw answers for comment-scoped authorization: where a comment lives, read
 * from the space of its parent activity.
 */
@Service("commentSpaceScopeResolver")
@Slf4j
public class CommentSpaceScopeResolver implements SpaceScopeResolver {

  public static final String NAME = "comment";

  @Autowired
  private ActivityManager activityManager;

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Long spaceOf(String objectId) {
    try {
      ExoSocialActivity comment = activityManager.getActivity(objectId);
      // Only a real comment with a parent id goes on, so an activity id passed here gives null.
      if (comment == null || !comment.isComment() || StringUtils.isBlank(comment.getParentId())) {
        return null;
      }
      ExoSocialActivity parent = activityManager.getActivity(comment.getParentId());
      // The parent must be a top-level activity with a digits-only space id; a space id of "42"
      // yields 42L.
      if (parent == null || parent.isComment() || !StringUtils.isNumeric(parent.getSpaceId())) {
        return null;
      }
      return Long.valueOf(parent.getSpaceId());
    } catch (RuntimeException e) {
      log.debug("The space of comment '{}' couldn't be read", objectId, e);
      return null;
    }
  }

}
