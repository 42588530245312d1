package io.melbetro.mcp.server.tool.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A page of the sub-spaces of a space, and how to fetch the next one.
 *
 * @param subSpaces  the sub-spaces found
 * @param nextOffset the offset of the next page, or {@code null} on the last
 *                   one
 * @param hasMore    whether another page can be fetched
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SubSpacesPageModel(@JsonProperty("sub_spaces") List<SpaceModel> subSpaces,
                                 @JsonProperty("next_offset") Integer nextOffset,
                                 @JsonProperty("has_more") boolean hasMore) {

  /**
   * Derives has_more from the offset: a next offset of 20 gives true, null gives false, and
   * NON_NULL then leaves next_offset out.
   */
  public SubSpacesPageModel(List<SpaceModel> subSpaces, Integer nextOffset) {
    this(subSpaces, nextOffset, nextOffset != null);
  }
}
