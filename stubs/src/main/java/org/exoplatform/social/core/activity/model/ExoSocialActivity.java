/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.social.core.activity.model;

import java.util.Date;

import lombok.Data;

/** An activity of a stream, or a comment on one (then parentId names the activity). */
@Data
public class ExoSocialActivity {

  private String  id;

  private String  posterId;

  private String  spaceId;

  private String  parentId;

  private boolean comment;

  private Long    postedTime;

  private Date    updated;
}
