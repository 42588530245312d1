package io.melbetro.mcp.server.tool;

import io.melbetro.mcp.server.plugin.McpToolPlugin;
import io.melbetro.mcp.server.tool.model.UploadLinkModel;
import io.melbetro.mcp.server.tool.model.UploadStatusModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.math.NumberUtils;
import org.exoplatform.commons.cluster.ClusterNodeName;
import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * How a file reaches a tool that takes an upload id: start_upload issues a
 * one-time upload link with a curl command to send the file, and get_upload
 * tells where the upload stands.
 */
@Service
public class UploadMcpTool implements McpToolPlugin {

  public static final String UPLOAD_PATH = "/portal/upload?action=upload&uploadId=";

  public static final long DEFAULT_MAX_SIZE_IN_MB = 200;

  public static final String PATH_PLACEHOLDER = "<path-to-file>";

  public static final String NEXT_STEP =
                                       "Run curl_command in a shell on the machine that holds the file, with "
                                                        + PATH_PLACEHOLDER
                                                        + " replaced by the file's path. It answers {\"status\":\"uploaded\",\"size\":N} once the file is received. Then pass upload_id to the tool that should receive the file, which consumes it: any tool that takes an upload_id, such as an image tool (set_my_avatar, set_my_banner, set_space_avatar, set_space_banner, create_activity_with_image, attach_image_to_activity, create_activity_comment_with_image, attach_image_to_comment) or an add-on's file tool (a document, a note cover, an article illustration). The link works once, within a few minutes (expires_in_seconds is the platform default validity), and only on the server that issued it: send it with curl_command as given, whose cookie, on a cluster, routes it to that server. HTTP 401: the link expired or was already used; 409: the upload_id is taken; 413: the file is larger than the declared size; in each case call start_upload again. 400: the request is not one multipart file or the platform refused the file; 411: the request had no Content-Length (send the file with -F as given). get_upload tells where an upload stands.";

  public static final String FALLBACK =
                                      "If curl cannot reach the platform (for example a proxy answering 403 to the connection) or no shell is available, the file cannot be sent by link from this environment: a small file can still be passed inline to a tool that takes it, as image_base64 for the image tools or as base64 for a document, at the cost of every byte going through the conversation.";

  // Characters refused in a file name: path separators, quotes and control
  // characters, which would break the quoted curl argument
  private static final Pattern FORBIDDEN_NAME_CHARS = Pattern.compile("[/\\\\'\"\\p{Cntrl}]");

  private static final int MAX_NAME_LENGTH = 255;

  /**
   * Sizes use binary megabytes: 200 MB is 200 × 1,048,576 = 209,715,200 bytes.
   */
  private static final long BYTES_PER_MB = 1024L * 1024L;

  // exo.cluster.node.name must be safe in a cookie value within a shell
  // command: identifier characters only
  private static final Pattern NODE_NAME = Pattern.compile("[A-Za-z0-9._-]{1,64}");

  private final UploadService uploadService;

  private final long          maxSizeInMB;

  @Autowired(required = false)
  private ClusterNodeName clusterNodeName;

  // The limit defaults to the platform's exo.uploadLimit, and to
  // DEFAULT_MAX_SIZE_IN_MB when the value is not a positive number
  public UploadMcpTool(UploadService uploadService,
                       @Value("${melbetro.mcp.upload.maxSizeInMB:${exo.uploadLimit:200}}") String maxSizeInMB) {
    this.uploadService = uploadService;
    // A blank, non-numeric, zero or negative setting reads as 0 and falls back to
    // DEFAULT_MAX_SIZE_IN_MB. " 150 " reads as 150.
    long value = NumberUtils.toLong(StringUtils.trim(maxSizeInMB), 0);
    this.maxSizeInMB = value > 0 ? value : DEFAULT_MAX_SIZE_IN_MB;
  }

  public UploadLinkModel startUpload(String name, Long size) {
    String fileName = checkFileName(name);
    // Resolved before any token is created: a node name that cannot route
    // the link fails first
    String routingCookie = routingCookie();

    long maxBytes = maxSizeInMB * BYTES_PER_MB;
    // The token is bound to this exact size, so the size must be the real byte count and not an
    // estimate.
    if (size == null || size <= 0) {
      throw new IllegalArgumentException("size must be the file's exact size in bytes, greater than 0.");
    }
    // The limit is inclusive. With 200 MB, 209,715,200 bytes passes and 209,715,201 is refused.
    if (size > maxBytes) {
      throw new IllegalArgumentException("The file is %d bytes, over the %d MB an upload may hold on this platform.".formatted(size,
                                                                                                                                 maxSizeInMB));
    }

    // The token is bound to the current user, this upload id and the declared
    // size
    String uploadId = UUID.randomUUID().toString();
    // getUpload looks the resource up with the same current user name, so only the user who
    // started the upload can query it.
    String token = uploadService.createUploadToken(getCurrentUserName(), uploadId, size);

    // A trailing slash on the domain is dropped so the URL never holds "//portal".
    String uploadUrl = Strings.CS.removeEnd(CommonsUtils.getCurrentDomain(), "/") + UPLOAD_PATH + uploadId;
    return new UploadLinkModel(uploadId,
                               uploadUrl,
                               curlCommand(token, fileName, uploadUrl, routingCookie),
                               size,
                               300L,
                               NEXT_STEP,
                               FALLBACK);
  }

  private String curlCommand(String token, String fileName, String uploadUrl, String routingCookie) {
    List<String> arguments = new ArrayList<>();
    arguments.add("curl -sS");
    // Every argument is wrapped in single quotes. The file name can hold no quote, so it cannot
    // end the quoting early.
    arguments.add("-H 'Authorization: Bearer " + token + "'");
    if (routingCookie != null) {
      arguments.add("-b '" + routingCookie + "'");
    }
    // -F sends the file as one multipart part, under the checked file name
    arguments.add("-F 'file=@" + PATH_PLACEHOLDER + ";filename=\"" + fileName + "\"'");
    arguments.add("'" + uploadUrl + "'");
    return String.join(" ", arguments);
  }

  // Cookie routing the upload to this server on a cluster, or null when no
  // cluster node name is set
  private String routingCookie() {
    // The ClusterNodeName bean is optional. When it is absent or its name is blank, the command
    // carries no cookie.
    String nodeName = clusterNodeName == null ? null : StringUtils.trim(clusterNodeName.getNodeName());
    if (StringUtils.isBlank(nodeName)) {
      return null;
    }
    // The match covers the whole name, which must be 1 to 64 characters long. Nothing outside that
    // set ever reaches the shell command.
    if (!NODE_NAME.matcher(nodeName).matches()) {
      // The node name goes into a shell command: only safe characters
      throw new IllegalStateException("This server's cluster node name (exo.cluster.node.name) cannot route an upload link: it "
          + "may hold only letters, digits, '.', '_' and '-'. An administrator must fix it before files can be sent by link.");
    }
    // For node "node1" this gives "JSESSIONID=upload.node1".
    return "JSESSIONID=upload." + nodeName;
  }

  public UploadStatusModel getUpload(String uploadId) {
    if (StringUtils.isBlank(uploadId)) {
      throw new IllegalArgumentException("upload_id is mandatory: pass the id start_upload returned.");
    }
    // The trimmed id is used both for the lookup and in the answer, so padding around a pasted id
    // does no harm.
    String id = uploadId.trim();
    UploadResource resource = uploadService.getUploadResource(id, getCurrentUserName());
    if (resource == null) {
      return new UploadStatusModel(id,
                                   "unknown",
                                   null,
                                   null,
                                   null,
                                   "No upload with this upload_id is held on this server for you: it may have expired, already been used "
                                      + "by a tool, or been sent to another server node. Call start_upload again, run its curl command, then pass "
                                      + "the new upload_id.");
    }
    // Status 1 is reported as uploaded and 2 as failed. Any other value is reported as still
    // uploading.
    return switch (resource.getStatus()) {
    case 1 -> new UploadStatusModel(id,
                                    "uploaded",
                                    storedSize(resource),
                                    resource.getFileName(),
                                    resource.getMimeType(),
                                    null);
    case 2 -> new UploadStatusModel(id,
                                    "failed",
                                    (long) resource.getUploadedSize(),
                                    resource.getFileName(),
                                    resource.getMimeType(),
                                    "The upload failed. Call start_upload again, run its curl command, then pass "
                                       + "the new upload_id.");
    default -> new UploadStatusModel(id,
                                     "uploading",
                                     (long) resource.getUploadedSize(),
                                     resource.getFileName(),
                                     resource.getMimeType(),
                                     "The file is still being received: wait for the curl command to finish.");
    };
  }

  /**
   * The file's length on disk is preferred, because it is the byte count actually stored.
   */
  private long storedSize(UploadResource resource) {
    // Size of the stored file when it is on this node's disk, else the size
    // counted by the upload
    if (StringUtils.isNotBlank(resource.getStoreLocation())) {
      File file = new File(resource.getStoreLocation());
      if (file.isFile()) {
        return file.length();
      }
    }
    return (long) resource.getUploadedSize();
  }

  private String checkFileName(String name) {
    String fileName = StringUtils.trim(name);
    if (StringUtils.isBlank(fileName)) {
      throw new IllegalArgumentException("name is mandatory: the file name, extension included (e.g. 'chart.png').");
    }
    // A plain name only: not too long, not '.' or '..', no path separator,
    // quote or control character
    if (fileName.length() > MAX_NAME_LENGTH || ".".equals(fileName) || "..".equals(fileName)
        || FORBIDDEN_NAME_CHARS.matcher(fileName).find()) {
      throw new IllegalArgumentException(("name must be a plain file name of at most %d characters, without path separators, quotes or "
          + "control characters (e.g. 'chart.png').").formatted(MAX_NAME_LENGTH));
    }
    return fileName;
  }
}
