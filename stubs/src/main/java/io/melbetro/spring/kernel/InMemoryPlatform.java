/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package io.melbetro.spring.kernel;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.exoplatform.commons.utils.ListAccess;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.social.common.RealtimeListAccess;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.SpaceFilter;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;

/** The platform's social, security and settings services over {@link PlatformData} held in memory. */
public class InMemoryPlatform implements SpaceService, IdentityManager, ActivityManager, UserACL, SettingService {

  private final PlatformData                                   data;

  private final Map<String, Map<String, SettingValue<?>>> settings = new ConcurrentHashMap<>();

  public InMemoryPlatform(PlatformData data) {
    this.data = data;
    data.settings().forEach((key, values) -> values.forEach((name, value) -> set(key, name, SettingValue.create(value))));
  }

  // Spaces

  @Override
  public ListAccess<Space> getVisibleSpacesWithListAccess(String username, SpaceFilter filter) {
    List<String> words = words(filter.getSpaceNameSearchCondition()).toList();
    Space[] spaces = data.spaces()
                         .stream()
                         .filter(space -> !"hidden".equalsIgnoreCase(space.getVisibility()) || isMember(space, username))
                         .filter(space -> {
                           List<String> spaceWords = words(space.getDisplayName() + " " + space.getDescription()).toList();
                           return words.stream().allMatch(word -> spaceWords.stream().anyMatch(spaceWord -> spaceWord.startsWith(word)));
                         })
                         .toArray(Space[]::new);
    return (index, length) -> Arrays.copyOfRange(spaces, Math.min(index, spaces.length), Math.min(index + length, spaces.length));
  }

  @Override
  public boolean canViewSpace(Space space, String username) {
    return isMember(space, username) || isManager(space, username);
  }

  @Override
  public boolean isMember(Space space, String username) {
    return space.getMembers().contains(username);
  }

  @Override
  public boolean isManager(Space space, String username) {
    return space.getManagers().contains(username);
  }

  @Override
  public boolean isRedactor(Space space, String username) {
    return space.getRedactors().contains(username);
  }

  @Override
  public boolean isPublisher(Space space, String username) {
    return space.getPublishers().contains(username);
  }

  @Override
  public boolean isInvitedUser(Space space, String username) {
    return space.getInvited().contains(username);
  }

  @Override
  public boolean isPendingUser(Space space, String username) {
    return space.getPending().contains(username);
  }

  // Identities

  @Override
  public Identity getOrCreateSpaceIdentity(String spacePrettyName) {
    return space(spacePrettyName).map(space -> new Identity("space", space.getPrettyName())).orElse(null);
  }

  @Override
  public Identity getOrCreateUserIdentity(String username) {
    return user(username).map(user -> {
      Identity identity = new Identity("organization", user.username());
      identity.setDeleted(user.deleted());
      identity.setEnable(!user.disabled());
      return identity;
    }).orElse(null);
  }

  @Override
  public org.exoplatform.services.security.Identity getUserIdentity(String username) {
    return user(username).filter(user -> !user.disabled() && !user.deleted())
                         .map(user -> new org.exoplatform.services.security.Identity(user.username()))
                         .orElse(null);
  }

  // Activities

  @Override
  public ExoSocialActivity getActivity(String activityId) {
    return data.activities().stream().filter(activity -> activity.getId().equals(activityId)).findFirst().orElse(null);
  }

  @Override
  public RealtimeListAccess<ExoSocialActivity> getActivitiesOfSpaceWithListAccess(Identity spaceIdentity) {
    String spaceId = space(spaceIdentity.getRemoteId()).map(Space::getId).orElse(null);
    List<ExoSocialActivity> activities = data.activities()
                                             .stream()
                                             .filter(activity -> !activity.isComment() && Objects.equals(spaceId, activity.getSpaceId()))
                                             .sorted(Comparator.comparing(InMemoryPlatform::lastChange).reversed())
                                             .toList();
    return (index, limit) -> activities.subList(Math.min(index, activities.size()), Math.min(index + limit, activities.size()));
  }

  @Override
  public boolean isActivityEditable(ExoSocialActivity activity, org.exoplatform.services.security.Identity identity) {
    return identity.getUserId().equals(activity.getPosterId());
  }

  // Settings

  @Override
  public Map<String, SettingValue<?>> getSettingsByContextAndScope(String contextType,
                                                                   String contextName,
                                                                   String scopeType,
                                                                   String scopeName) {
    return Map.copyOf(settings.getOrDefault(String.join("/", contextType, contextName, scopeType, scopeName), Map.of()));
  }

  /** Stores a setting, as the platform's administration does. */
  public void set(String contextAndScope, String name, SettingValue<?> value) {
    settings.computeIfAbsent(contextAndScope, key -> new ConcurrentHashMap<>()).put(name, value);
  }

  public Optional<PlatformData.Token> token(String token) {
    return data.tokens().stream().filter(candidate -> candidate.token().equals(token)).findFirst();
  }

  private Optional<PlatformData.User> user(String username) {
    return data.users().stream().filter(user -> user.username().equals(username)).findFirst();
  }

  private Optional<Space> space(String prettyName) {
    return data.spaces().stream().filter(space -> space.getPrettyName().equals(prettyName)).findFirst();
  }

  private static Date lastChange(ExoSocialActivity activity) {
    return activity.getUpdated() != null ? activity.getUpdated() : new Date(activity.getPostedTime());
  }

  /** The lower-cased words of a text, without accents. */
  private static Stream<String> words(String text) {
    return Stream.of(StringUtils.stripAccents(StringUtils.defaultString(text)).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                 .filter(StringUtils::isNotBlank);
  }
}
