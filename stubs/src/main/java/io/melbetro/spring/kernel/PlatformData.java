/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package io.melbetro.spring.kernel;

import java.util.List;
import java.util.Map;

import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.space.model.Space;

/**
 * What the platform holds, read from the data file that the setting {@code melbetro.platform.data} names.
 *
 * @param settings by {@code contextType/contextName/scopeType/scopeName}, the stored values by name
 * @param tokens   the sign-in tokens
 */
public record PlatformData(List<User> users,
                           List<Space> spaces,
                           List<ExoSocialActivity> activities,
                           Map<String, Map<String, String>> settings,
                           List<Token> tokens) {

  public record User(String username, boolean disabled, boolean deleted) {
  }

  /** A bearer token signing {@code username} in with the given OAuth scopes. */
  public record Token(String token, String username, List<String> scopes) {
  }
}
