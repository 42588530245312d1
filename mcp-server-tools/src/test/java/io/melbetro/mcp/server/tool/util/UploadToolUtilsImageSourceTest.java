/*
 * Tests resolveImage, which turns exactly one image source (URL, base64 text, an attachment's
 * object type and id, or an upload id) into bytes, a MIME type and a file name. Uploads are looked
 * up and removed for the caller's username, checked against maxBytes, and typed from their content
 * rather than from the declared Content-Type. Attachments go through AttachmentService to
 * FileService, and the recorded size and the bytes read are both bounded. Each test sets the
 * shared mocks through stubUpload or stubAttachment before calling resolve. The older overload
 * without an UploadService refuses upload ids and returns any attachment with its stored type.
 */
package io.melbetro.mcp.server.tool.util;

import static io.melbetro.mcp.server.tool.util.UploadToolUtils.resolveImage;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.commons.file.model.FileInfo;
import org.exoplatform.commons.file.model.FileItem;
import org.exoplatform.commons.file.services.FileService;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.attachment.AttachmentService;
import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.melbetro.mcp.server.tool.util.UploadToolUtils.FetchedContent;
import io.melbetro.mcp.server.tool.util.UploadToolUtils.ImageSource;

class UploadToolUtilsImageSourceTest {

  /**
   * Both the Identity and the stubbed upload owner use this name, so upload stubs only answer
   * lookups and removals made for this user.
   */
  private static final String USERNAME    = "john";

  /**
   * The single upload id every upload test stubs and passes; one test pads it with spaces to check
   * that it is trimmed.
   */
  private static final String UPLOAD_ID   = "4b2d6a7e-0d4f-4d38-9a51-2a1c3f0e9b11";

  // A minimal valid PNG image
  private static final byte[] PNG         =
                                          Base64.getDecoder()
                                                .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR4"
                                                      + "2mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

  /**
   * Bytes that no image detection can accept, used to show that a declared image type does not
   * make a file an image.
   */
  private static final byte[] TEXT        =
                                          "this is plain text, not an image".getBytes(StandardCharsets.UTF_8);

  /**
   * JUnit builds a new test instance per method by default, so these mocks start unstubbed and
   * with no recorded calls in each test.
   */
  private final AttachmentService    attachmentService = mock(AttachmentService.class);

  private final FileService          fileService       = mock(FileService.class);

  private final UploadService        uploadService     = mock(UploadService.class);

  /**
   * A real Identity for USERNAME; the same instance goes to resolveImage and into the attachment
   * stub, whose argument match relies on it.
   */
  private final Identity             identity          = new Identity(USERNAME);

  @Test
  void anUploadIdIsReadForItsOwnerAndRemoved(@TempDir Path folder) throws Exception {
    // Status 1 marks a finished upload here, and the declared octet-stream type is deliberately
    // not an image type.
    stubUpload(folder, PNG, 1, "application/octet-stream");

    // The padded id must reach the lookup trimmed, since the verify below expects the bare
    // UPLOAD_ID.
    FetchedContent image = resolve(new ImageSource(null, null, null, null, " " + UPLOAD_ID + " "), 1024);
    assertArrayEquals(PNG, image.bytes());
    // image/png comes from the bytes, because the upload only declared application/octet-stream.
    assertEquals("image/png", image.mimeType());
    // The file name is taken from the UploadResource, not from the stored file path.
    assertEquals("dot.png", image.fileName());

    // The upload id is looked up for its owner only
    verify(uploadService).getUploadResource(UPLOAD_ID, USERNAME);
    // The one-argument lookup carries no owner, so it must never be used.
    verify(uploadService, never()).getUploadResource(anyString());

    // The upload is removed once read
    verify(uploadService).removeUploadResource(UPLOAD_ID, USERNAME);
    // Removal likewise goes only through the owner-scoped call.
    verify(uploadService, never()).removeUploadResource(anyString());
  }

  @Test
  void anUnknownOrAnotherUsersUploadIdIsRefused() {
    // No upload is stubbed, so the Mockito mock returns null for the lookup and the resolver has
    // to turn that into ObjectNotFoundException.
    ObjectNotFoundException refusal = assertThrows(ObjectNotFoundException.class,
                                                   () -> resolve(new ImageSource(null, null, null, null, UPLOAD_ID), 1024));

    // The message is checked word for word, so any change to its wording has to be made here as
    // well.
    assertEquals("No upload with this upload_id is held on this server for you: it may have expired, already been used by a tool, "
        + "or been sent to another server node. Call start_upload again, run its curl command, then pass the new upload_id.",
                 refusal.getMessage());
    // The refusal points at start_upload
    assertTrue(refusal.getMessage().contains("start_upload"));
    // The lookup is still attempted once, for the caller.
    verify(uploadService).getUploadResource(UPLOAD_ID, USERNAME);
    // Nothing is removed
    verify(uploadService, never()).removeUploadResource(anyString(), anyString());
  }

  @Test
  void anUploadOverTheLimitIsRefusedAndRemoved(@TempDir Path folder) throws Exception {
    // A finished upload whose declared type is already image/png, so only the size can cause the
    // refusal.
    stubUpload(folder, PNG, 1, "image/png");

    // One byte under the PNG's length, so the content exceeds the limit by exactly one byte.
    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                    () -> resolve(new ImageSource(null, null, null, null, UPLOAD_ID),
                                                                  PNG.length - 1));
    // The second argument prints the actual message if the check fails.
    assertTrue(refusal.getMessage().contains("maximum allowed size"), refusal.getMessage());

    // A refused upload is removed too
    verify(uploadService).removeUploadResource(UPLOAD_ID, USERNAME);
  }

  @Test
  void anUploadOfExactlyTheLimitPasses(@TempDir Path folder) throws Exception {
    stubUpload(folder, PNG, 1, "image/png");

    // A size equal to maxBytes passes, so the bound is inclusive.
    assertArrayEquals(PNG, resolve(new ImageSource(null, null, null, null, UPLOAD_ID), PNG.length).bytes());
  }

  @Test
  void anUploadThatIsNotAnImageIsRefusedAndRemoved(@TempDir Path folder) throws Exception {
    // The client's own Content-Type can say anything: what matters is what the file is
    stubUpload(folder, TEXT, 1, "image/png");

    // The declared image/png is ignored, and the text content is refused on what it contains.
    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                    () -> resolve(new ImageSource(null, null, null, null, UPLOAD_ID), 1024));
    assertTrue(refusal.getMessage().contains("not a supported image"), refusal.getMessage());
    // Refused content is removed like a successful read, so a bad upload cannot be resolved again.
    verify(uploadService).removeUploadResource(UPLOAD_ID, USERNAME);
  }

  @Test
  void aFailedUploadIsRemovedAndAnUploadInProgressIsLeftInPlace(@TempDir Path folder) throws Exception {
    // A failed upload is refused and removed
    stubUpload(folder, PNG, 2, "image/png");
    // Status 2 is treated as a failed upload: it is refused as bad input and then removed.
    assertThrows(IllegalArgumentException.class,
                 () -> resolve(new ImageSource(null, null, null, null, UPLOAD_ID), 1024));
    verify(uploadService).removeUploadResource(UPLOAD_ID, USERNAME);

    // An upload that hasn't finished is refused and left in place
    UploadService receiving = mock(UploadService.class);
    UploadResource running = new UploadResource(UPLOAD_ID, "dot.png");
    // Status 0 stands for an upload still being received.
    running.setStatus(0);
    when(receiving.getUploadResource(UPLOAD_ID, USERNAME)).thenReturn(running);

    // IllegalStateException, not IllegalArgumentException, sets an unfinished upload apart from a
    // bad one, and nothing is removed so the upload can still complete.
    assertThrows(IllegalStateException.class,
                 () -> resolveImage(attachmentService, fileService, receiving, identity,
                                    new ImageSource(null, null, null, null, UPLOAD_ID), 1024));
    verify(receiving, never()).removeUploadResource(anyString(), anyString());
  }

  @Test
  void exactlyOneSourceIsAccepted() {
    // Blank strings count as absent, so the second source has none at all; the others combine an
    // upload id with each other kind of source, or give two sources without one.
    for (ImageSource source : List.of(new ImageSource(null, null, null, null, null),
                                      new ImageSource(null, " ", null, null, " "),
                                      new ImageSource(null, "aGVsbG8=", null, null, UPLOAD_ID),
                                      new ImageSource("https://example.org/a.png", null, null, null, UPLOAD_ID),
                                      new ImageSource(null, null, "activity", "12", UPLOAD_ID),
                                      // Two sources without an upload id
                                      new ImageSource("https://example.org/a.png", "aGVsbG8=", null, null, null))) {

      // Zero and two sources get the same refusal with the same text.
      IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                      () -> resolve(source, 1024));
      assertEquals("Provide exactly one image source: attachment_object_id, image_url, upload_id "
          + "(a file sent with start_upload) or image_base64.", refusal.getMessage());
    }

    // Nothing is looked up
    verifyNoInteractions(uploadService, attachmentService);
  }

  /**
   * This overload takes no UploadService, so it has no way to resolve an upload id.
   */
  @Test
  void theDeprecatedOverloadRefusesAnUploadId() {
    // An id it can't look up is refused rather than guessed at
    assertThrows(IllegalArgumentException.class,
                 () -> resolveImage(attachmentService, fileService, identity,
                                    new ImageSource(null, null, null, null, UPLOAD_ID), 1024));

    // It refuses without calling the attachment service either.
    verifyNoInteractions(uploadService, attachmentService);
  }

  @Test
  void anAttachmentOverTheLimitIsRefusedBeforeItIsLoaded() throws Exception {
    // The recorded size equals the real length, so only the limit passed below is under it.
    FileItem file = stubAttachment(PNG, PNG.length, "image/png");

    assertThrows(IllegalArgumentException.class,
                 () -> resolve(new ImageSource(null, null, "activity", "12"), PNG.length - 1));

    // Refused on the recorded size: the bytes are never read
    verify(file, never()).getAsByte();
  }

  @Test
  void anAttachmentIsAlsoBoundedByTheBytesRead() throws Exception {
    // The recorded size lies: the bytes read are bounded too
    stubAttachment(PNG, 1, "image/png");
    assertThrows(IllegalArgumentException.class,
                 () -> resolve(new ImageSource(null, null, "activity", "12"), PNG.length - 1));
  }

  @Test
  void anAttachmentMustBeAnImageTypedFromItsBytes() throws Exception {
    // The stored Content-Type can say anything about what the file actually is
    stubAttachment(TEXT, TEXT.length, "image/png");
    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                    () -> resolve(new ImageSource(null, null, "activity", "12"), 1024));
    assertTrue(refusal.getMessage().contains("not a supported image"), refusal.getMessage());

    // The type detected from the bytes is the one returned
    stubAttachment(PNG, PNG.length, "application/octet-stream");
    FetchedContent image = resolve(new ImageSource(null, null, "activity", "12"), 1024);
    assertEquals("image/png", image.mimeType());
    // The name comes from the stored FileInfo.
    assertEquals("stored.png", image.fileName());

    // Attachments are read with the caller's identity
    verify(attachmentService, atLeastOnce()).getAttachmentFileIds("activity", "12", identity);
  }

  @Test
  void theDeprecatedOverloadStillReadsAnyAttachment() throws Exception {
    // Text bytes with a text/plain stored type, which the upload-aware overload would refuse as
    // not an image.
    stubAttachment(TEXT, TEXT.length, "text/plain");

    FetchedContent file = resolveImage(attachmentService, fileService, identity,
                                       new ImageSource(null, null, "activity", "12"), 1);

    // Any file is returned with its stored type
    assertArrayEquals(TEXT, file.bytes());
    // No detection from the bytes happens here: the stored type is returned as is.
    assertEquals("text/plain", file.mimeType());
  }

  /**
   * Stubs {@code uploadService} to hold {@code bytes}, written to disk, as the
   * user's upload with the given {@code status} and the client's declared
   * {@code declaredType}.
   */
  private void stubUpload(Path folder, byte[] bytes, int status, String declaredType) throws Exception {
    // The bytes go to a real file because the resolver reads the upload from its store location.
    Path file = folder.resolve("upload.bin");
    Files.write(file, bytes);

    UploadResource resource = new UploadResource(UPLOAD_ID, "dot.png");
    resource.setMimeType(declaredType);
    resource.setStoreLocation(file.toString());
    resource.setStatus(status);
    resource.setOwner(USERNAME);

    when(uploadService.getUploadResource(UPLOAD_ID, USERNAME)).thenReturn(resource);
    // Removal reports success, as it would for an upload that was present.
    when(uploadService.removeUploadResource(UPLOAD_ID, USERNAME)).thenReturn(true);
  }

  /**
   * Stubs {@code attachmentService} and {@code fileService} to resolve the
   * attachments of activity 12 to a single file whose bytes and metadata are
   * fully stubbed.
   *
   * The recorded size is independent of {@code bytes}: a lying metadata is
   * exactly the case the streamed read exists to catch.
   */
  private FileItem stubAttachment(byte[] bytes, long storedSize, String mimeType) throws Exception {
    FileItem file = mock(FileItem.class);
    FileInfo info = mock(FileInfo.class);
    when(info.getSize()).thenReturn(storedSize);
    when(info.getMimetype()).thenReturn(mimeType);
    when(info.getName()).thenReturn("stored.png");
    when(file.getFileInfo()).thenReturn(info);
    when(file.getAsByte()).thenReturn(bytes);

    // The file id is listed as the string "5" but fetched as 5L, so the resolver has to parse ids
    // before calling FileService.
    when(attachmentService.getAttachmentFileIds("activity", "12", identity))
                                                                           .thenReturn(List.of("5"));
    when(fileService.getFile(5L)).thenReturn(file);
    return file;
  }

  /**
   * Calls the upload-aware overload with the shared mocks and identity, so only the source and the
   * limit vary between tests.
   */
  private FetchedContent resolve(ImageSource source, long maxBytes) throws Exception {
    return resolveImage(attachmentService, fileService, uploadService, identity, source, maxBytes);
  }

}
