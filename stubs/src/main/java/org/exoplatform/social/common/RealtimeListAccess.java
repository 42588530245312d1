/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.social.common;

import java.util.List;

/** A stream read page by page, latest first. */
public interface RealtimeListAccess<E> {

  List<E> loadAsList(int index, int limit);
}
