/*
 * Converts a CategoryTree into a serializable model by recursively wrapping each child, so the
 * whole hierarchy becomes nested sub_categories lists.
 */
package io.melbetro.mcp.server.tool.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.social.category.model.CategoryTree;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.collections4.CollectionUtils;

@Data
@EqualsAndHashCode(callSuper = true)
public class CategoryTreeModel extends CategoryModel {

  /**
   * Excluded from equals and hashCode, so nodes compare by their inherited fields, not their
   * subtrees.
   */
  @JsonProperty("sub_categories")
  @EqualsAndHashCode.Exclude
  /**
   * List of sub categories
   */
  private List<CategoryTreeModel> subCategories;

  public CategoryTreeModel(CategoryTree categoryTree) {
    super(categoryTree, categoryTree.isCanLink());

    // A leaf keeps subCategories null rather than an empty list.
    if (CollectionUtils.isNotEmpty(categoryTree.getCategories())) {
      // The recursion goes as deep as the tree, and toList yields an unmodifiable list.
      subCategories = categoryTree.getCategories().stream().map(entry -> new CategoryTreeModel(entry)).toList();
    }
  }
}
