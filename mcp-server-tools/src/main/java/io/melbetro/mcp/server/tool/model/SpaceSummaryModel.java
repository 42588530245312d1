package io.melbetro.mcp.server.tool.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A space in a compact shape: only its identifier and display name.
 *
 * @param spaceId the space identifier
 * @param name    the space display name
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record SpaceSummaryModel(@JsonProperty("space_id") long spaceId, String name) {
}
