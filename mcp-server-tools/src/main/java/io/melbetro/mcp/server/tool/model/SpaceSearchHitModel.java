package io.melbetro.mcp.server.tool.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.mcp.server.tool.constant.Registration;
import io.melbetro.mcp.server.tool.constant.SpaceRole;
import io.melbetro.mcp.server.tool.constant.Visibility;

import java.util.List;

/**
 * A space matching searched text.
 *
 * @param spaceId          the space identifier
 * @param name             the space name
 * @param description      the space description
 * @param url              the space URL
 * @param visibility       the space visibility
 * @param registration     how the user joins the space
 * @param member           whether the authenticated user is a member of the
 *                         space, never left out of the result
 * @param myRoles          the roles the authenticated user has in the space
 * @param lastActivityDate when the space received its last activity
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record SpaceSearchHitModel(@JsonProperty("space_id") long spaceId,
                                  String name,
                                  String description,
                                  String url,
                                  Visibility visibility,
                                  Registration registration,
                                  @JsonProperty("is_member") @JsonInclude(JsonInclude.Include.ALWAYS) boolean member,
                                  @JsonProperty("my_roles") List<SpaceRole> myRoles,
                                  @JsonProperty("last_activity_date") String lastActivityDate) {
}
