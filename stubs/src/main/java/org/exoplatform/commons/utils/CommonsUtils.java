/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.commons.utils;

public final class CommonsUtils {

  private CommonsUtils() {
  }

  /** @return the address users reach the platform at: the gatein.email.domain.url setting */
  public static String getCurrentDomain() {
    return System.getProperty("gatein.email.domain.url");
  }
}
