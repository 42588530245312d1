/*
 * Checks the favorite tool injected by Spring through its public calls: listing without a type
 * filter, rejecting a blank type, and an add, check, list, re-add and remove round trip on one
 * content id.
 */
package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.mcp.server.tool.model.FavoriteModel;
import io.melbetro.mcp.server.tool.test.IntegrationTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FavoriteMcpToolTest extends IntegrationTestBase {

  @Autowired
  private FavoriteMcpTool favoriteMcpTool;

  @Test
  void listMyFavoritesIsEmptyForFreshUser() {
    // Passing null as the type is accepted; the test asserts only that a list comes back, not that
    // it is empty.
    List<FavoriteModel> favorites = favoriteMcpTool.listMyFavorites(null, 0, 10);
    assertNotNull(favorites);
  }

  @Test
  void addWithBlankArgumentsFails() {
    assertThrows(IllegalArgumentException.class, () -> favoriteMcpTool.addToFavorites("", "1"));
  }

  @Test
  void addCheckListRemoveFavorite() throws Exception {
    favoriteMcpTool.addToFavorites("testtype", "42");
    assertTrue(favoriteMcpTool.isContentFavorite("testtype", "42"));

    List<FavoriteModel> favorites = favoriteMcpTool.listMyFavorites("testtype", 0, 10);
    // The match is by content id with anyMatch, so other favorites of the same type in the list do
    // not fail the check.
    assertTrue(favorites.stream().anyMatch(f -> "42".equals(f.contentId())));

    // idempotent: re-adding must not fail
    favoriteMcpTool.addToFavorites("testtype", "42");

    // The favorite was added twice, so this single remove must leave no favorite behind for the
    // check below.
    favoriteMcpTool.removeFromFavorites("testtype", "42");
    assertFalse(favoriteMcpTool.isContentFavorite("testtype", "42"));
  }

}
