package io.melbetro.mcp.server.util;

import io.melbetro.mcp.server.model.ActingIdentity;
import io.melbetro.mcp.server.model.SimpleToolDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.exoplatform.services.security.ConversationState;

import tools.jackson.databind.json.JsonMapper;

/**
 * Helpers of the tools: dates in the user's time zone, the tool definitions file, and the snake_case names tools and
 * arguments have over MCP against the camelCase names of their Java methods and parameters.
 */
public final class McpToolUtils {

  private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();

  private static final Pattern    WORD_START  = Pattern.compile("(?<=[a-z0-9])(?=[A-Z])");

  private static final Pattern    UNDERSCORE  = Pattern.compile("_([a-z0-9])");

  private McpToolUtils() {
  }

  /**
   * @return the date as ISO-8601 with its offset, in the user's time zone, or null without a date
   */
  public static String formatDate(Date date) {
    return date == null ? null : formatDate(date.getTime());
  }

  /**
   * @param  time milliseconds since the epoch
   * @return      the time as ISO-8601 with its offset, in the user's time zone, or null without a time
   */
  public static String formatDate(Long time) {
    return time == null ? null
                        : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(time).atZone(getUserTimeZone().toZoneId()));
  }

  /**
   * @return the time zone dates are shown to the user in: the platform keeps none per user here, so the server's
   */
  public static TimeZone getUserTimeZone() {
    return TimeZone.getDefault();
  }

  /**
   * @return the identity the platform set for the current conversation, or null when it set none
   */
  public static ActingIdentity getCurrentActingIdentity() {
    ConversationState state = ConversationState.getCurrent();
    return state == null ? null : (ActingIdentity) state.getAttribute(ActingIdentity.class.getName());
  }

  /**
   * @param  url a tool definitions file: {@code {"tools": [...]}}
   * @return     its tool definitions, none when there is no file
   */
  public static List<SimpleToolDefinition> parseToolDefinitions(URL url) {
    if (url == null) {
      return List.of();
    }
    try (InputStream in = url.openStream()) {
      return JSON_MAPPER.readTree(in)
                        .path("tools")
                        .valueStream()
                        .map(tool -> JSON_MAPPER.treeToValue(tool, SimpleToolDefinition.class))
                        .toList();
    } catch (IOException e) {
      throw new UncheckedIOException("Can't read the tool definitions of " + url, e);
    }
  }

  /** @return {@code startUpload} as {@code start_upload} */
  public static String toSnakeCase(String name) {
    return WORD_START.matcher(name).replaceAll("_").toLowerCase(Locale.ROOT);
  }

  /** @return {@code upload_id} as {@code uploadId} */
  public static String toCamelCase(String name) {
    return UNDERSCORE.matcher(name).replaceAll(match -> match.group(1).toUpperCase(Locale.ROOT));
  }
}
