package io.melbetro.mcp.server.tool.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Pair identifying one content attached to a category, written with snake_case JSON keys.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CategoryContent {
  @JsonProperty("content_type")
  /**
   * Type of content attached to the category
   */
  private String  contentType;

  @JsonProperty("content_id")
  /**
   * Identifier of content attached to category
   */
  private String  contentId;

}
