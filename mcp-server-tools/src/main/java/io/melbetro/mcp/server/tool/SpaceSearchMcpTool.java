/*
 * Searches the spaces the caller can see for a query and returns hits ranked by how well each
 * display name matches it. searchSpaces folds the filter's name condition into words and rejects a
 * query that has none. It loads up to MAX_LIMIT visible spaces, orders them by the nameMatch
 * score, keeps the requested number and turns each into a hit through toHit. Each hit carries
 * visibility, registration, membership, roles and the date from getLastActivityDate.
 */
package io.melbetro.mcp.server.tool;

import io.melbetro.mcp.server.plugin.McpToolPlugin;
import io.melbetro.mcp.server.tool.model.SpaceSearchHitModel;
import io.melbetro.mcp.server.tool.util.McpToolPluginUtils;
import io.melbetro.mcp.server.tool.util.SpaceToolUtils;
import io.melbetro.mcp.server.util.McpToolUtils;
import io.melbetro.social.space.constant.SpaceRegistration;
import io.melbetro.social.space.constant.SpaceVisibility;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.SpaceFilter;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SpaceSearchMcpTool implements McpToolPlugin {

  public static final int MAX_LIMIT = 50;

  public static final int DESCRIPTION_MAX_LENGTH = 300;

  public static final String MSG_QUERY_REQUIRED =
                                                "A query is required: give a word of the space name or description, without a '~' before it";

  private static final Pattern WORD_SEPARATOR = Pattern.compile("[^\\p{L}\\p{N}]+");

  @Autowired
  private SpaceService     spaceService;

  @Autowired
  private IdentityManager  identityManager;

  @Autowired
  private ActivityManager  activityManager;

  public List<SpaceSearchHitModel> searchSpaces(String query, Integer limit) {
    SpaceFilter filter = new SpaceFilter(StringUtils.trimToEmpty(query));
    // Words come from the filter's condition, folded and split on anything but letters and digits,
    // so "Team-Sales 2" gives team, sales and 2, while "~" or blanks give none.
    List<String> words = words(filter.getSpaceNameSearchCondition());
    if (words.isEmpty()) {
      throw new IllegalArgumentException(MSG_QUERY_REQUIRED);
    }
    String username = getCurrentUserName();
    // The limit is clamped into 1..MAX_LIMIT, so 0 yields 1 and 80 yields 50.
    int size = Math.clamp(McpToolPluginUtils.getInteger(limit, 10), 1, MAX_LIMIT);

    // Seuls les espaces visibles par l'appelant, dans la limite de MAX_LIMIT
    Space[] spaces = spaceService.getVisibleSpacesWithListAccess(username, filter).load(0, MAX_LIMIT);
    // A null page from the list access yields an empty result rather than an error.
    if (spaces == null) {
      return Collections.emptyList();
    }
    // Sorting happens after loading the full MAX_LIMIT page and before truncating, so with limit 5
    // an exact match returned fortieth still ends first; the stable sort keeps the service's order
    // among equal scores.
    return Stream.of(spaces)
                 .filter(Objects::nonNull)
                 .sorted(Comparator.comparingInt((Space space) -> nameMatch(space, filter.getSpaceNameSearchCondition(), words)).reversed())
                 .limit(size)
                 .map(space -> toHit(space, username))
                 .toList();
  }

  /**
   * 2 si le nom, plié, est exactement la requête; 1 si chaque mot de la
   * requête est le début d'un des mots du nom; 0 sinon.
   */
  private int nameMatch(Space space, String query, List<String> words) {
    String name = fold(space.getDisplayName());
    // Both sides are folded, so the name "Équipe Ventes" and the query "equipe ventes" score 2.
    if (name.equals(fold(query))) {
      return 2;
    }
    // Query words may come in any order and need only prefix a name word, so "ven eq" scores 1
    // against "Équipe Ventes"; nameWords is rebuilt for each query word because a stream is
    // consumed once.
    if (!words.isEmpty() && words.stream().allMatch(word -> nameWords(name).anyMatch(n -> n.startsWith(word)))) {
      return 1;
    }
    return 0;
  }

  private Stream<String> nameWords(String foldedName) {
    // Splitting a name that starts with a separator yields a leading empty string, which the blank
    // filter drops.
    return Stream.of(WORD_SEPARATOR.split(foldedName)).filter(StringUtils::isNotBlank);
  }

  /** Mots de la requête pliée, sans les séparateurs. */
  private List<String> words(String query) {
    return Stream.of(WORD_SEPARATOR.split(fold(query))).filter(StringUtils::isNotBlank).toList();
  }

  /** Texte sans accents, sans espaces autour, en minuscules. */
  private String fold(String text) {
    // Null becomes empty, and Locale.ROOT keeps lowercasing independent of the server's default
    // locale.
    return StringUtils.stripAccents(StringUtils.defaultString(text)).trim().toLowerCase(Locale.ROOT);
  }

  private SpaceSearchHitModel toHit(Space space, String username) {
    String domain = CommonsUtils.getCurrentDomain();
    // Visibility and registration are uppercased to match enum constant names, and a missing value
    // stays null in the hit.
    return new SpaceSearchHitModel(space.getSpaceId(),
                                   space.getDisplayName(),
                                   StringUtils.abbreviate(space.getDescription(), DESCRIPTION_MAX_LENGTH),
                                   domain + "/portal/s/" + space.getSpaceId(),
                                   space.getVisibility() == null ? null
                                                                 : SpaceToolUtils.toVisibility(SpaceVisibility.valueOf(space.getVisibility()
                                                                                                                            .toUpperCase(Locale.ROOT))),
                                   space.getRegistration() == null ? null
                                                                   : SpaceToolUtils.toRegistration(SpaceRegistration.valueOf(space.getRegistration()
                                                                                                                                  .toUpperCase(Locale.ROOT))),
                                   spaceService.isMember(space, username),
                                   SpaceToolUtils.getUserRoles(spaceService, space, username),
                                   getLastActivityDate(space, username));
  }

  /**
   * Date de la dernière activité de l'espace, ou null si l'utilisateur ne peut
   * pas voir l'espace ou si elle ne peut être lue.
   */
  private String getLastActivityDate(Space space, String username) {
    // Activities are read only for a space the user may view.
    if (!spaceService.canViewSpace(space, username)) {
      return null;
    }
    try {
      Identity spaceIdentity = identityManager.getOrCreateSpaceIdentity(space.getPrettyName());
      if (spaceIdentity == null) {
        return null;
      }
      // Only one activity is loaded, the first the space's list access returns.
      List<ExoSocialActivity> activities = activityManager.getActivitiesOfSpaceWithListAccess(spaceIdentity).loadAsList(0, 1);
      if (CollectionUtils.isEmpty(activities) || activities.getFirst() == null) {
        return null;
      }
      ExoSocialActivity latest = activities.getFirst();
      // The update time is preferred, and the posted time is used when the activity was never
      // updated.
      return latest.getUpdated() != null ? McpToolUtils.formatDate(latest.getUpdated())
                                         : McpToolUtils.formatDate(latest.getPostedTime());
    } catch (RuntimeException e) {
      // Any runtime failure is logged at debug and yields a null date, so one unreadable space
      // does not fail the whole search.
      log.debug("Can't read the latest activity of space {}", space.getId(), e);
      return null;
    }
  }
}
