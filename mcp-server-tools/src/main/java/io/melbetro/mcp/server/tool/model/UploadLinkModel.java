package io.melbetro.mcp.server.tool.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An upload link: where to send the file, how to do it, and which identifier
 * names the file once it is in.
 *
 * @param uploadId         the identifier of this upload
 * @param uploadUrl        the URL to send the file bytes to
 * @param curlCommand      a ready-to-run {@code curl} command uploading a file
 * @param size             the size of the upload, in bytes
 * @param expiresInSeconds how long the link stays valid, in seconds
 * @param nextStep         what to do once the file is uploaded
 * @param fallback         the alternative when the link cannot be used
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record UploadLinkModel(@JsonProperty("upload_id") String uploadId,
                              @JsonProperty("upload_url") String uploadUrl,
                              @JsonProperty("curl_command") String curlCommand,
                              long size,
                              @JsonProperty("expires_in_seconds") long expiresInSeconds,
                              @JsonProperty("next_step") String nextStep,
                              String fallback) {
}
