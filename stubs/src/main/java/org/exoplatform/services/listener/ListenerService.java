/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.services.listener;

/** The platform event bus; nothing here calls it. */
public interface ListenerService {
}
