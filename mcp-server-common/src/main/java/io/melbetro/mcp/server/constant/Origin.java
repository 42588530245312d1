package io.melbetro.mcp.server.constant;

/**
 * The origin of a chat exchange: the channel through which it enters the AI
 * engine.
 */
public enum Origin {
  /** A chat message. */
  CHAT,

  /** Proxied to an external MCP server. */
  EXTERNAL_MCP,

  /** A scheduled prompt. */
  SCHEDULE,

  /** A task source. */
  SOURCE,

  /** A proposal notification. */
  PROPOSAL,

  /** The user was mentioned. */
  MENTION,

  /** A comment on a task. */
  TASK_COMMENT,

  /** The user was mentioned in a chat room. */
  ROOM_MENTION,

  /** A task assigned to the user. */
  TASK_ASSIGNMENT,

  /** System-initiated exchange, outside any business source context. */
  SYSTEM
}
