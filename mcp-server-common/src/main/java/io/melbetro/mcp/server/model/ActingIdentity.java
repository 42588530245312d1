package io.melbetro.mcp.server.model;

import io.melbetro.mcp.server.constant.Origin;

/**
 * The identity a tool call acts for, as the platform set it for the conversation.
 *
 * @param origin     the channel through which the exchange entered the AI engine
 * @param spaceScope the id of the only space the call may reach, or null when the call isn't limited to a space
 */
public record ActingIdentity(Origin origin, Long spaceScope) {
}
