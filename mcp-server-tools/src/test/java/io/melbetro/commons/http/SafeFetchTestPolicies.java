package io.melbetro.commons.http;

import java.net.InetAddress;
import java.util.Collection;

/**
 * Test utilities for {@link SafeFetchPolicyBuilder}.
 */
public final class SafeFetchTestPolicies {

  /**
   * Private so the class is never instantiated; only its static helper is meant to be called.
   */
  private SafeFetchTestPolicies() { // Utility class
  }

  /**
   * Test-only escape hatch: exempts the given addresses on the builder. Never
   * use in production code.
   */
  public static SafeFetchPolicyBuilder exemptAddresses(SafeFetchPolicyBuilder builder, Collection<InetAddress> addresses) {
    return builder.exemptAddresses(addresses);
  }
}
