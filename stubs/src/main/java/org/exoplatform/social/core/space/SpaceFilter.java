/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.social.core.space;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/** What a space search asks for: words of a name or description, and an optional sorting. */
public class SpaceFilter {

  private final String       spaceNameSearchCondition;

  private final List<String> sorting = new ArrayList<>();

  /**
   * The search engine takes no fuzziness here: a word's suffix from its '~' is dropped
   * ("dravelin~0.8" searches "dravelin"), and a word that starts with '~' is dropped whole.
   */
  public SpaceFilter(String spaceNameSearchCondition) {
    this.spaceNameSearchCondition = Stream.of(StringUtils.split(StringUtils.defaultString(spaceNameSearchCondition)))
                                          .filter(word -> !word.startsWith("~"))
                                          .map(word -> StringUtils.substringBefore(word, "~"))
                                          .collect(Collectors.joining(" "));
  }

  public String getSpaceNameSearchCondition() {
    return spaceNameSearchCondition;
  }

  public boolean isSortingEmpty() {
    return sorting.isEmpty();
  }
}
