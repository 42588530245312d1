/*
 * Holds a space template's id, name, description and its default visibility, registration and
 * category ids, serialized under snake_case JSON names.
 */
package io.melbetro.mcp.server.tool.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.mcp.server.tool.constant.Registration;
import io.melbetro.mcp.server.tool.constant.Visibility;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SpaceTemplateModel {

  @JsonProperty("space_template_id")
  private long         id;

  private String       name;

  private String       description;

  @JsonProperty("space_default_visibility")
  private Visibility   spaceDefaultVisibility;

  @JsonProperty("space_default_registration")
  private Registration spaceDefaultRegistration;

  /**
   * Given the class-level inclusion rule, an empty list is omitted rather than written as [].
   */
  @JsonProperty("space_default_category_ids")
  private List<Long>   spaceDefaultCategoryIds;

}
