package io.melbetro.mcp.server.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.mcp.server.tool.constant.Registration;
import io.melbetro.mcp.server.tool.constant.Visibility;
import io.melbetro.mcp.server.tool.model.ActivityCommentModel;
import io.melbetro.mcp.server.tool.model.ActivityModel;
import io.melbetro.mcp.server.tool.model.SpaceModel;
import io.melbetro.mcp.server.tool.model.SpaceTemplateModel;
import io.melbetro.mcp.server.tool.test.IntegrationTestBase;

import java.util.List;
import java.util.UUID;

import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Guards against editing a comment without being its author.
 * 
 * <p>
 * Being able to read a comment through
 * {@link ActivityMcpTool#getActivityComment} must not be enough to rewrite it
 * through {@link ActivityMcpTool#updateComment}.
 */
class ActivityMcpToolCommentEditAclTest extends IntegrationTestBase {

  private static final String MEMBER = "mary";

  @Autowired
  private ActivityMcpTool activityMcpTool;

  @Autowired
  private SpaceMcpTool spaceMcpTool;

  @Autowired
  private SpaceTemplateMcpTool spaceTemplateMcpTool;

  @Autowired
  private SpaceService spaceService;

  @Autowired
  private IdentityManager identityManager;

  @Autowired
  private ActivityManager activityManager;

  /**
   * The comment's reader is not its author and is a plain member of the space.
   * Reading the comment succeeds; editing it must be refused.
   */
  @Test
  void memberWhoCanViewACommentCannotEditAnotherMembersComment() throws Exception {
    // The space is created before any actAs call, so its creator is the space's manager and not
    // the member.
    SpaceModel space = createSpaceWithMember();

    ActivityModel activity = activityMcpTool.createActivity(space.getSpaceId(), "A post in the space", null);

    // john writes the comment
    io.melbetro.mcp.server.tool.model.ActivityCommentModel comment = activityMcpTool
      .createActivityComment(activity.id(), "Words written by John", null);

    // Switch to the plain member before reading, so both the read and the edit are checked against
    // a non-author.
    actAs(MEMBER);
    assertNotNull(activityMcpTool.getActivityComment(comment.id()),
                  "the member must be able to read the comment");

    // The refusal is matched by exact text, so changing the message wording in updateComment
    // breaks this test.
    IllegalAccessException refusal = assertThrows(IllegalAccessException.class,
                                                  () -> activityMcpTool.updateComment(comment.id(), "Rewritten by Mary"));
    assertEquals("Comment with id '%s' can't be edited by current user".formatted(comment.id()),
                 refusal.getMessage());

    // Read back through ActivityManager rather than the tool, so a refused edit that still wrote
    // would be caught. The stored title wraps the text in a paragraph tag.
    assertEquals("<p>Words written by John</p>", storedTitle(comment.id()));
  }

  /**
   * Being a manager of the space does not substitute for the comment's own
   * author. A manager can read every comment in their space, so the same
   * read-to-write gap applies.
   */
  @Test
  void spaceManagerWhoIsNotTheAuthorCannotEditAMembersComment() throws Exception {
    SpaceModel space = createSpaceWithMember();

    ActivityModel activity = activityMcpTool.createActivity(space.getSpaceId(), "The manager's post", null);

    // mary writes the comment, so the space's only manager did not
    actAs(MEMBER);
    // Created while acting as the member, so the member is the author and the manager is not.
    io.melbetro.mcp.server.tool.model.ActivityCommentModel comment = activityMcpTool
      .createActivityComment(activity.id(), "Words written by Mary", null);

    // john is the space manager and not the comment's author
    actAs("john");
    // Confirms the test's premise. Without it, a non-manager reader would pass the test while
    // proving nothing about managers.
    assertTrue(spaceService.isManager(spaceService.getSpaceById(space.getSpaceId()), "john"));
    assertNotNull(activityMcpTool.getActivityComment(comment.id()),
                  "the manager must be able to read the comment");

    assertThrows(IllegalAccessException.class, () -> activityMcpTool.updateComment(comment.id(), "Rewritten by John"));

    assertEquals("<p>Words written by Mary</p>", storedTitle(comment.id()));
  }

  /**
   * The path the ACL exists to permit must keep working: the author edits
   * their own comment.
   */
  @Test
  void authorEditsTheirOwnComment() throws Exception {
    SpaceModel space = createSpaceWithMember();

    ActivityModel activity = activityMcpTool.createActivity(space.getSpaceId(), "A post to comment on", null);

    actAs(MEMBER);
    // Created as the member, so the same user who edits next is the author.
    io.melbetro.mcp.server.tool.model.ActivityCommentModel comment = activityMcpTool
      .createActivityComment(activity.id(), "First version", null);

    io.melbetro.mcp.server.tool.model.ActivityCommentModel updated = activityMcpTool.updateComment(comment.id(),
                                                                                                "Second version");

    // Same id means the comment was updated in place, not replaced by a new one.
    assertEquals(comment.id(), updated.id());
    assertEquals("<p>Second version</p>", storedTitle(comment.id()));
  }

  private SpaceModel createSpaceWithMember() throws Exception {
    // Any template will do; the first one is used, and the test fails early with a clear message
    // when none exist.
    List<SpaceTemplateModel> templates = spaceTemplateMcpTool.listSpaceTemplates(null);
    assertFalse(templates.isEmpty(), "At least one space template is required");

    // A random suffix keeps space names unique across repeated runs.
    SpaceModel space = spaceMcpTool.createSpace(templates.get(0).getId(),
                                                          "mcp-comment-acl-" + UUID.randomUUID(),
                                                          "Comment edit ACL space",
                                                          Visibility.LISTED,
                                                          Registration.OPEN,
                                                          List.of(),
                                                          null);

    // mary joins as a plain member, so she can read and comment
    identityManager.getOrCreateUserIdentity(MEMBER);
    // addMember takes the space bean, not the tool's model, so the space is looked up again by id.
    Space spaceBean = spaceService.getSpaceById(space.getSpaceId());
    spaceService.addMember(spaceBean, MEMBER);

    // Guards the premise that the member is not a manager, so the member-only test stays
    // meaningful.
    assertFalse(spaceService.isManager(spaceService.getSpaceById(space.getSpaceId()), MEMBER));
    return space;
  }

  private void actAs(String username) {
    // Replaces the thread's current conversation state, so later tool calls in the test act as
    // this user.
    ConversationState.setCurrent(new ConversationState(new Identity(username)));
  }

  private String storedTitle(long commentId) {
    // Comments are stored as activities whose id is the numeric id prefixed with "comment", e.g.
    // 42 becomes "comment42".
    return activityManager.getActivity("comment" + commentId).getTitle();
  }
}
