/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package io.melbetro.spring.kernel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.http.Part;

import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;

/** The platform's uploads, held in memory, their files in a temporary folder. */
public class InMemoryUploadService implements UploadService {

  /** How long an upload token stays valid. */
  public static final Duration TOKEN_VALIDITY = Duration.ofSeconds(300);

  /** What an upload token allows: one file of exactly {@code size} bytes, under {@code uploadId}, for {@code username}. */
  public record UploadToken(String username, String uploadId, long size, Instant expiresAt) {
  }

  private final Map<String, UploadToken>    tokens    = new ConcurrentHashMap<>();

  private final Map<String, UploadResource> resources = new ConcurrentHashMap<>();

  private final Map<String, String>         owners    = new ConcurrentHashMap<>();

  private final Path                        folder;

  public InMemoryUploadService() throws IOException {
    this.folder = Files.createTempDirectory("uploads");
  }

  @Override
  public String createUploadToken(String username, String uploadId, long size) {
    String token = UUID.randomUUID().toString();
    tokens.put(token, new UploadToken(username, uploadId, size, Instant.now().plus(TOKEN_VALIDITY)));
    return token;
  }

  @Override
  public UploadResource getUploadResource(String uploadId) {
    return resources.get(uploadId);
  }

  @Override
  public UploadResource getUploadResource(String uploadId, String username) {
    return username != null && username.equals(owners.get(uploadId)) ? resources.get(uploadId) : null;
  }

  /** @return the token when it is unused, unexpired and issued for {@code uploadId}, else null */
  public UploadToken validToken(String token, String uploadId) {
    UploadToken uploadToken = token == null ? null : tokens.get(token);
    return uploadToken != null && uploadToken.uploadId().equals(uploadId) && uploadToken.expiresAt().isAfter(Instant.now()) ? uploadToken
                                                                                                                              : null;
  }

  public boolean isTaken(String uploadId) {
    return resources.containsKey(uploadId);
  }

  /** Stores the file for the token's user and uses the token up. */
  public void store(String token, UploadToken uploadToken, Part file) {
    UploadResource resource = new UploadResource(uploadToken.uploadId(), file.getSubmittedFileName());
    try {
      Path stored = folder.resolve(uploadToken.uploadId());
      file.write(stored.toString());
      resource.setStoreLocation(stored.toString());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    resource.setMimeType(file.getContentType());
    resource.addUploadedBytes(file.getSize());
    resource.setStatus(1);
    tokens.remove(token);
    owners.put(uploadToken.uploadId(), uploadToken.username());
    resources.put(uploadToken.uploadId(), resource);
  }
}
