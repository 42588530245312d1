/*
 * Enumerates the kinds of user tool request records, covering approval steps and tool execution
 * outcomes.
 */
package io.melbetro.mcp.server.constant;

/**
 * Types of user tool request records.
 */
public enum UserToolRequestType {
  APPROVAL_REQUEST,

  APPROVAL_ANSWER,

  APPROVAL_TIMEOUT,

  TOOL_EXECUTION_START,

  TOOL_EXECUTION_FINISHED,

  TOOL_EXECUTION_ERROR,

  TOOL_EXECUTION_DENIED,

  TOOL_EXECUTION_GRANTED,

  TOOL_EXECUTION_OUT_OF_SCOPE

}
