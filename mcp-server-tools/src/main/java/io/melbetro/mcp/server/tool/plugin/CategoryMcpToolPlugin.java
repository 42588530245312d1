/*
 * Contract for plugins that report whether they handle an object type and id, and attach a
 * category to that object.
 */
package io.melbetro.mcp.server.tool.plugin;

import org.exoplatform.commons.exception.ObjectNotFoundException;

public interface CategoryMcpToolPlugin {

  boolean match(String objectType, String objectId);

  void addCategory(long categoryId, String objectType, String objectId, String operation)
      throws IllegalAccessException, ObjectNotFoundException;

}
