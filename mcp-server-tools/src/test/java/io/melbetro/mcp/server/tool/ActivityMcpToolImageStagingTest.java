/*
 * Unit-tests the image paths of ActivityMcpTool's post and comment creation, with upload, space
 * and activity services replaced by Mockito mocks injected through reflection. Each test drives a
 * post or comment into a refusal, then checks on the UploadService mock that the image's upload
 * was removed. For a base64 image, the id checked is the one the tool registered, captured from
 * createUploadResource. For an upload passed by id, the upload is stubbed over a temporary PNG
 * file and checked through the two-argument removal for user john. Refusal messages must carry the
 * consumption note only when an upload id was read.
 */
package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The image variants of createActivity and createActivityComment stage the
 * image as an upload before posting, so a refused post must release the upload
 * rather than abandon it.
 */
class ActivityMcpToolImageStagingTest {

  /** A minimal, valid PNG. */
  private static final String PNG_1PX =
          "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNk+M9QDwAD"
          + "hgGAWjR9awAAAABJRU5ErkJggg==";

  /** An id no activity in the test data carries. */
  private static final long MISSING_ID = 99L;

  private final UploadService uploadService = mock(UploadService.class);
  private final SpaceService spaceService = mock(SpaceService.class);
  private final ActivityManager activityManager = mock(ActivityManager.class);
  /**
   * getScopeSpaceId is overridden to return null on every call, so these tests run with no scope
   * space.
   */
  private final ActivityMcpTool tool = new ActivityMcpTool() {
    @Override
    protected Long getScopeSpaceId() {
      return null;
    }
  };

  @BeforeEach
  void setUp() {
    // Fields are set by name, so renaming one of these fields in ActivityMcpTool makes setUp fail
    // at run time, not at compile time.
    ReflectionTestUtils.setField(tool, "uploadService", uploadService);
    ReflectionTestUtils.setField(tool, "spaceService", spaceService);
    ReflectionTestUtils.setField(tool, "activityManager", activityManager);
    // The identity manager is an unstubbed mock, so its object-returning methods answer null.
    ReflectionTestUtils.setField(tool, "identityManager", mock(IdentityManager.class));
    // Every getUploadResource stub is keyed to john, so a different current user would get null
    // from the mock.
    ConversationState.setCurrent(new ConversationState(new Identity("john")));
  }

  @AfterEach
  void tearDown() {
    // The conversation state is thread-local, and clearing it keeps john from leaking into later
    // tests on the same thread.
    ConversationState.setCurrent(null);
  }

  @Test
  void aFailedImagePostReleasesTheStagedImage() {
    // Nothing is stubbed for MISSING_ID, so every mock answers with defaults and the call must end
    // in ObjectNotFoundException.
    assertThrows(ObjectNotFoundException.class,
                 () -> tool.createActivityWithImage(MISSING_ID,
                                                    "hello",
                                                    null,
                                                    PNG_1PX,
                                                    null,
                                                    null,
                                                    null,
                                                    null));

    // The tool picks the staged id itself, so the test reads it back from the UploadResource
    // passed to createUploadResource.
    String stagedUploadId = stagedUploadId();
    // The single-argument removal is the one expected for an upload the tool staged from base64
    // data.
    verify(uploadService).removeUploadResource(stagedUploadId);
  }

  @Test
  void aFailedImageCommentReleasesTheStagedImage() {
    // The explicit null matches the Mockito default but states which lookup makes the comment
    // fail.
    when(activityManager.getActivity(String.valueOf(MISSING_ID))).thenReturn(null);

    assertThrows(ObjectNotFoundException.class,
                 () -> tool.createActivityCommentWithImage(MISSING_ID,
                                                           "hello",
                                                           null,
                                                           PNG_1PX,
                                                           null,
                                                           null,
                                                           null,
                                                           null));

    String stagedUploadId = stagedUploadId();
    verify(uploadService).removeUploadResource(stagedUploadId);
  }

  /**
   * Referencing an upload consumes it whether or not the post goes through,
   * and the refusal must say so.
   */
  @Test
  void aFailedPostFromAnUploadSaysTheUploadIsConsumed(@TempDir Path folder) throws Exception {
    // A valid image. The upload is consumed, then the post is refused.
    java.nio.file.Path file = folder.resolve("dot.png");
    // The decoded bytes go into a real file so that the upload's store location holds a readable
    // image.
    Files.write(file, Base64.getDecoder().decode(PNG_1PX));
    UploadResource upload = new UploadResource("u-1", "dot.png");
    upload.setStoreLocation(file.toString());
    upload.setStatus(1);
    // The stub answers only for the pair u-1 and john; any other pair gets null.
    when(uploadService.getUploadResource("u-1", "john")).thenReturn(upload);

    ObjectNotFoundException refusal =
            assertThrows(ObjectNotFoundException.class,
                         () -> tool.createActivityWithImage(MISSING_ID, "hello", null, null, null, null, "u-1", null));

    // The second argument makes a failing assertion show the actual message.
    assertTrue(refusal.getMessage().contains("upload_id was consumed"), refusal.getMessage());
    // The two-argument removal, with the id and john, shows the upload was consumed although the
    // post was refused.
    verify(uploadService).removeUploadResource("u-1", "john");

    // A base64 image consumes no upload, so its refusal mentions none.
    ObjectNotFoundException fromBase64 =
            assertThrows(ObjectNotFoundException.class,
                         () -> tool.createActivityWithImage(MISSING_ID, "hello", null, PNG_1PX,
                                                            null, null, null, null));
    // Both calls share one UploadService mock, but this one passes no upload id, so its message
    // must not mention one.
    assertTrue(!fromBase64.getMessage().contains("upload_id"), fromBase64.getMessage());
  }

  /**
   * The consumption note covers every refusal that comes after the upload was
   * read, not only a failed post. An image comment on a missing activity hits
   * the same dead end through a different door.
   */
  @Test
  void everyRefusalAfterTheUploadWasReadSaysItIsConsumed(@TempDir Path folder) throws Exception {
    // Each refusal below gets its own upload id, so each removal verification matches only that
    // call.
    stageUpload(folder, "u-2");
    when(activityManager.getActivity(String.valueOf(MISSING_ID))).thenReturn(null);

    ObjectNotFoundException comment =
            assertThrows(ObjectNotFoundException.class,
                         () -> tool.createActivityCommentWithImage(MISSING_ID, "hello", null, null,
                                                                   null, null, "u-2", null));

    assertTrue(comment.getMessage().contains("upload_id was consumed"), comment.getMessage());
    verify(uploadService).removeUploadResource("u-2", "john");

    // A post without a space is refused after the upload was read
    stageUpload(folder, "u-3");

    // A null space id is refused with IllegalAccessException rather than ObjectNotFoundException,
    // and the upload note must still appear.
    IllegalAccessException post =
            assertThrows(IllegalAccessException.class,
                         () -> tool.createActivityWithImage(null, "hello", null, null, null, null, "u-3", null));

    assertTrue(post.getMessage().contains("upload_id was consumed"), post.getMessage());
    verify(uploadService).removeUploadResource("u-3", "john");
  }

  /**
   * Repeats the file-backed upload setup from the previous test for any id, stubbed for john only.
   */
  private void stageUpload(java.nio.file.Path folder, String uploadId) throws Exception {
    java.nio.file.Path file = folder.resolve(uploadId + ".png");
    Files.write(file, Base64.getDecoder().decode(PNG_1PX));
    UploadResource upload = new UploadResource(uploadId, "dot.png");
    upload.setStoreLocation(file.toString());
    upload.setStatus(1);
    when(uploadService.getUploadResource(uploadId, "john")).thenReturn(upload);
  }

  /** The id the tool registered. */
  private String stagedUploadId() {
    ArgumentCaptor<UploadResource> staged = ArgumentCaptor.forClass(UploadResource.class);
    // verify defaults to exactly one call, so this also fails if the tool registered more than one
    // upload.
    verify(uploadService).createUploadResource(staged.capture());
    return staged.getValue().getUploadId();
  }
}
