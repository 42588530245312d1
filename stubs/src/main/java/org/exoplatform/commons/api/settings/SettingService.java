/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.commons.api.settings;

import java.util.Map;

public interface SettingService {

  /**
   * @return the settings stored under a context and a scope, by setting name
   */
  Map<String, SettingValue<?>> getSettingsByContextAndScope(String contextType,
                                                            String contextName,
                                                            String scopeType,
                                                            String scopeName);
}
