package io.melbetro.mcp.server.tool.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model class representing a comment or reply on an activity, forwarded to the
 * MCP client with its own metadata (date, number of likes, comments, ...)
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record ActivityCommentModel(@JsonProperty("comment_id") long id,

                                   @JsonProperty("activity_id")
                                   long activityId,

                                   @JsonProperty("parent_comment_id")
                                   Long parentCommentId,

                                   String content,
                                   String url,

                                   @JsonProperty("updated_date")
                                   String updatedDate,

                                   @JsonProperty("created_date")
                                   String createDate,

                                   @JsonProperty("content_type")
                                   String referencedContentType,

                                   @JsonProperty("content_id")
                                   String referencedContentId,

                                   @JsonProperty("number_of_likes")
                                   int numberOfLikes,

                                   @JsonProperty("number_of_comments")
                                   int numberOfComments,

                                   @JsonProperty("has_liked")
                                   boolean hasLiked,

                                   @JsonProperty("has_commented")
                                   boolean hasCommented,

                                   @JsonProperty("can_edit")
                                   boolean canEdit,

                                   @JsonProperty("can_delete")
                                   boolean canDelete,

                                   UserModel author) {
}
