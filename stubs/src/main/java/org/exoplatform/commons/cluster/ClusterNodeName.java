/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.commons.cluster;

public interface ClusterNodeName {

  /** @return this server's node name in a cluster (exo.cluster.node.name) */
  String getNodeName();
}
