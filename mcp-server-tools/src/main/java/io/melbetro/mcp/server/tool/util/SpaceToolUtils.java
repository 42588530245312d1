package io.melbetro.mcp.server.tool.util;

import io.melbetro.mcp.server.tool.constant.Registration;
import io.melbetro.mcp.server.tool.constant.SpaceRole;
import io.melbetro.mcp.server.tool.constant.Visibility;
import io.melbetro.social.space.constant.SpaceRegistration;
import io.melbetro.social.space.constant.SpaceVisibility;

import java.util.ArrayList;
import java.util.List;

import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;

/**
 * The platform's space settings and roles, as the tools name them.
 */
public final class SpaceToolUtils {

  private SpaceToolUtils() {
  }

  /** A private space is listed in the directory, a hidden one isn't. */
  public static Visibility toVisibility(SpaceVisibility visibility) {
    return switch (visibility) {
    case PRIVATE -> Visibility.LISTED;
    case HIDDEN -> Visibility.UNLISTED;
    };
  }

  public static Registration toRegistration(SpaceRegistration registration) {
    return switch (registration) {
    case OPEN -> Registration.OPEN;
    case VALIDATION -> Registration.REQUEST_JOIN;
    case CLOSED -> Registration.INVITE_ONLY;
    };
  }

  /**
   * @return the roles {@code username} holds in the space, the invited and pending states included
   */
  public static List<SpaceRole> getUserRoles(SpaceService spaceService, Space space, String username) {
    List<SpaceRole> roles = new ArrayList<>();
    if (spaceService.isMember(space, username)) {
      roles.add(SpaceRole.MEMBER);
    }
    if (spaceService.isManager(space, username)) {
      roles.add(SpaceRole.MANAGER);
    }
    if (spaceService.isRedactor(space, username)) {
      roles.add(SpaceRole.REDACTOR);
    }
    if (spaceService.isPublisher(space, username)) {
      roles.add(SpaceRole.PUBLISHER);
    }
    if (spaceService.isInvitedUser(space, username)) {
      roles.add(SpaceRole.INVITED);
    }
    if (spaceService.isPendingUser(space, username)) {
      roles.add(SpaceRole.PENDING);
    }
    return roles;
  }
}
