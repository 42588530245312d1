package io.melbetro.mcp.server.tool.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether an upload has reached the server.
 *
 * @param uploadId the identifier of the file
 * @param status   the status of the upload
 * @param size     the size of the received file in bytes, when known
 * @param fileName the name of the received file, when known
 * @param mimeType the MIME type of the received file, when known
 * @param message  an explanatory message, when any
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record UploadStatusModel(@JsonProperty("upload_id") String uploadId,
                                String status,
                                Long size,
                                @JsonProperty("file_name") String fileName,
                                @JsonProperty("mime_type") String mimeType,
                                String message) {
}
