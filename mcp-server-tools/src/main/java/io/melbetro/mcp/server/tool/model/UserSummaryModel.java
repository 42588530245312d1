package io.melbetro.mcp.server.tool.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user in a compact shape: only their username and display name.
 *
 * @param username    the unique username
 * @param displayName the user's display name
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record UserSummaryModel(String username, @JsonProperty("display_name") String displayName) {
}
