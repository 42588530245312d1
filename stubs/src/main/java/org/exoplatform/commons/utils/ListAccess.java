/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.commons.utils;

/** A list read page by page. */
public interface ListAccess<E> {

  E[] load(int index, int length);
}
