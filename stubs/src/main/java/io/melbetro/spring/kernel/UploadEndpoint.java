/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package io.melbetro.spring.kernel;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** The platform's upload endpoint: one multipart file, sent with the upload token of its upload id. */
@RestController
public class UploadEndpoint {

  private final InMemoryUploadService uploadService;

  public UploadEndpoint(InMemoryUploadService uploadService) {
    this.uploadService = uploadService;
  }

  @PostMapping(path = "/portal/upload", params = "action=upload")
  public ResponseEntity<Map<String, Object>> upload(@RequestParam String uploadId,
                                                    HttpServletRequest request) throws IOException, ServletException {
    if (request.getContentLengthLong() < 0) {
      return refuse(HttpStatus.LENGTH_REQUIRED, "the request has no Content-Length");
    }
    String token = StringUtils.removeStart(request.getHeader(HttpHeaders.AUTHORIZATION), "Bearer ");
    InMemoryUploadService.UploadToken uploadToken = uploadService.validToken(token, uploadId);
    if (uploadToken == null) {
      return refuse(HttpStatus.UNAUTHORIZED, "the link expired or was already used");
    }
    if (uploadService.isTaken(uploadId)) {
      return refuse(HttpStatus.CONFLICT, "the upload_id is taken");
    }
    Collection<Part> parts = StringUtils.startsWith(request.getContentType(), MediaType.MULTIPART_FORM_DATA_VALUE) ? request.getParts()
                                                                                                                   : null;
    if (parts == null || parts.size() != 1 || StringUtils.isBlank(parts.iterator().next().getSubmittedFileName())) {
      return refuse(HttpStatus.BAD_REQUEST, "the request is not one multipart file");
    }
    Part file = parts.iterator().next();
    if (file.getSize() > uploadToken.size()) {
      return refuse(HttpStatus.CONTENT_TOO_LARGE, "the file is larger than the declared size");
    }
    uploadService.store(token, uploadToken, file);
    return ResponseEntity.ok(Map.of("status", "uploaded", "size", file.getSize()));
  }

  private static ResponseEntity<Map<String, Object>> refuse(HttpStatus status, String message) {
    return ResponseEntity.status(status).body(Map.of("status", "refused", "message", message));
  }
}
