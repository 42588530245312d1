/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.social.core.space.spi;

import org.exoplatform.commons.utils.ListAccess;
import org.exoplatform.social.core.space.SpaceFilter;
import org.exoplatform.social.core.space.model.Space;

public interface SpaceService {

  /** @return the spaces {@code username} may see that match the filter */
  ListAccess<Space> getVisibleSpacesWithListAccess(String username, SpaceFilter filter);

  boolean canViewSpace(Space space, String username);

  boolean isMember(Space space, String username);

  boolean isManager(Space space, String username);

  boolean isRedactor(Space space, String username);

  boolean isPublisher(Space space, String username);

  boolean isInvitedUser(Space space, String username);

  boolean isPendingUser(Space space, String username);
}
