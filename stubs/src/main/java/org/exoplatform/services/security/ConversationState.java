/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.services.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Who the current thread works for, with the attributes the platform set for that conversation. */
public class ConversationState {

  private static final ThreadLocal<ConversationState> CURRENT = new ThreadLocal<>();

  private final Identity identity;

  private final Map<String, Object> attributes = new ConcurrentHashMap<>();

  public ConversationState(Identity identity) {
    this.identity = identity;
  }

  public static ConversationState getCurrent() {
    return CURRENT.get();
  }

  public static void setCurrent(ConversationState state) {
    CURRENT.set(state);
  }

  public Identity getIdentity() {
    return identity;
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }
}
