package io.melbetro.mcp.server.tool.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A page of activities, and the paging metadata needed to fetch the other
 * pages too: whether they exist, and where the next starts.
 *
 * @param activities the activities of this page
 * @param usedLimit  the limit applied to this page
 * @param hasMore    whether another page can be fetched
 * @param nextOffset the offset of the next page, or {@code null} at the end
 */
public record ActivityCollectionModel(List<ActivitySummaryModel> activities,
                                      @JsonProperty("used_limit") int usedLimit,
                                      @JsonProperty("has_more") boolean hasMore,
                                      @JsonProperty("next_offset") @JsonInclude(JsonInclude.Include.NON_NULL) Integer nextOffset) {
}
