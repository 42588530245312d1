/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.upload;

import lombok.Data;

/** A file sent to the upload endpoint. */
@Data
public class UploadResource {

  private final String uploadId;

  private final String fileName;

  private String       mimeType;

  private String       storeLocation;

  /** 0 while receiving, 1 once uploaded, 2 on failure. */
  private int          status;

  private double       uploadedSize;

  public void addUploadedBytes(double bytes) {
    uploadedSize += bytes;
  }
}
