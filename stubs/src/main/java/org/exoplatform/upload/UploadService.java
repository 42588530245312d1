/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.upload;

public interface UploadService {

  /** @return a one-time token to send one file of exactly {@code size} bytes under {@code uploadId} as {@code username} */
  String createUploadToken(String username, String uploadId, long size);

  /** @return the upload, whoever sent it, or null */
  UploadResource getUploadResource(String uploadId);

  /** @return the upload {@code username} sent, or null */
  UploadResource getUploadResource(String uploadId, String username);
}
