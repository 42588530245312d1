package io.melbetro.mcp.server.service;

import io.melbetro.mcp.server.constant.Origin;
import io.melbetro.mcp.server.model.ActingIdentity;
import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.model.SpaceScopeDeclaration;
import io.melbetro.mcp.server.model.SpaceScopeRefusedException;
import io.melbetro.mcp.server.plugin.SpaceScopeResolver;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.core.StreamReadFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Enforces the acting identity's space scope on a tool call.
 *
 * <p>A call is judged on its tool's space scope declaration:
 * <ul>
 * <li>no declaration, one not well formed for the call, or a write outside a proposal run: {@link #NOT_AVAILABLE refused};</li>
 * <li>arguments that aren't a JSON object with distinct keys, or that the declaration doesn't accept: refused;</li>
 * <li>a space kind: the space argument must be the scope's space, or, for reads declared so, is filled in when absent;</li>
 * <li>an object kind: the object's space, as told by the declared resolver, must be the scope's space.</li>
 * </ul>
 * Every refusal is thrown as a {@link SpaceScopeRefusedException} whose message tells the caller what to do instead.</p>
 */
@Slf4j
@Service
public class McpToolSpaceScopeService {

  /** Refused outright: not available here, whatever the arguments say. */
  private static final String NOT_AVAILABLE =
                                            "Not executed: '%s' isn't available while this run is limited to the space with id %s. " + "Don't call it again in this run: use another tool within that space, "
                                                + "or answer from what you already have.";

  /** Refused: the arguments aren't a JSON object with distinct keys. */
  private static final String BAD_ARGUMENTS =
      "Not executed: while this run is limited to the space with id %s, '%s' needs its arguments as a JSON object with "
          + "distinct keys. Call it again that way.";

  /** Refused: the call carries an argument its declaration doesn't account for. */
  private static final String UNKNOWN_ARGUMENT =
                                               "Not executed: while this run is limited to the space with id %s, '%s' accepts only "
                                                   + "the arguments %s, and '%s' isn't one of them. Call it again without it.";

  /** Refused: an argument that may only ever be absent or false was passed otherwise. */
  private static final String FALSE_ONLY =
      "Not executed: while this run is limited to the space with id %s, '%s' can only be called with '%s' false or absent. "
          + "Call it again without it.";

  /** Refused: the call doesn't target the scope's space. */
  private static final String OUT_OF_SPACE =
                                           "Not executed: while this run is limited to the space with id %s, '%s' can only reach "
                                               + "that space, and the call gave %s. Call '%s' again with %s %s, or answer from what you already have.";

  /** Refused: the call targets an object whose space isn't verified to be the scope's. */
  private static final String OUT_OF_SPACE_OBJECT =
      "Not executed: while this run is limited to the space with id %s, '%s' can only reach an item of that space, "
          + "and %s %s isn't one of them. Find that space's items with a tool that lists them, or answer from what you already have.";

  /** A positive decimal id written without leading zeros, at most 19 digits. */
  private static final Pattern DECIMAL_ID = Pattern.compile("[1-9]\\d{0,18}");

  /** A 32-digit lowercase hex id. */
  private static final Pattern HEX32_ID = Pattern.compile("[0-9a-f]{32}");

  /** A Matrix room id: {@code !<localpart>}, optionally followed by {@code :<domain>} and {@code :<port>}. */
  private static final Pattern MATRIX_ROOM_ID = Pattern.compile("![A-Za-z0-9._=\\-]{1,255}(:[A-Za-z0-9.\\-]+(:\\d{1,5})?)?");

  /**
   * The arguments reader with duplicate keys refused, so the check and the tool can't read different occurrences of a
   * doubled key.
   */
  private static final JsonMapper ARGUMENTS_MAPPER =
                                                   JsonMapper.builder()
                                                             .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
                                                             .build();

  /** Looked up on each use, so resolvers registered later are taken into account. */
  private final ObjectProvider<SpaceScopeResolver> spaceScopeResolvers;

  public McpToolSpaceScopeService(ObjectProvider<SpaceScopeResolver> spaceScopeResolvers) {
    this.spaceScopeResolvers = spaceScopeResolvers;
  }

  /**
   * @param  toolName       the name the tool was called by, used in refusal messages
   * @param  toolDefinition the tool's definition, or null when it has none
   * @param  toolInput      the call's arguments as JSON
   * @param  actingIdentity the identity the call is made for, or null
   * @return                the input to call, with the scope's space filled in when the declaration asks for it
   * @throws SpaceScopeRefusedException when the call may not run under {@code actingIdentity}'s space scope
   */
  public String enforce(String toolName, SimpleToolDefinition toolDefinition, String toolInput, ActingIdentity actingIdentity) {
    // Without a space scope, no check runs at all and the input passes unchanged.
    Long spaceScope = actingIdentity == null ? null : actingIdentity.spaceScope();
    if (spaceScope == null) {
      return toolInput;
    }
    SpaceScopeDeclaration declaration = toolDefinition == null ? null : toolDefinition.getSpaceScope();
    // Writes are only allowed in proposal runs, and every tool needs a declaration well formed for its kind of call
    boolean write = !isReadTool(toolDefinition);
    // && binds tighter than ||. A write is refused outside a proposal run, and any call is refused
    // when the declaration is missing or not well formed for it.
    if (write && actingIdentity.origin() != Origin.PROPOSAL
        || declaration == null
        || !declaration.isWellFormedFor(write)) {
      throw refuse(NOT_AVAILABLE.formatted(toolName, spaceScope));
    }
    // The arguments are parsed and their names checked before the kind is looked at. A declaration
    // of neither kind still gets these checks, and its input is then returned unchanged.
    ObjectNode arguments = parseArguments(toolName, toolInput, spaceScope);
    checkArgumentNames(toolName, declaration, arguments, spaceScope);
    checkFalseOnlyArguments(toolName, declaration, arguments, spaceScope);
    if (declaration.isSpaceKind()) {
      return checkSpace(toolName, declaration, toolInput, arguments, spaceScope, write);
    }
    if (declaration.isObjectKind()) {
      checkObject(toolName, declaration, arguments, spaceScope);
    }
    // This returns the caller's original string, not a re-serialization of the parsed arguments.
    return toolInput;
  }

  /**
   * Tells whether {@code userName} may edit the object an object-kind tool call targets, as answered by the declared
   * resolver. Any failure answers false.
   */
  public boolean mayEdit(SimpleToolDefinition toolDefinition, String toolInput, String userName) {
    SpaceScopeDeclaration declaration = toolDefinition == null ? null : toolDefinition.getSpaceScope();
    if (declaration == null
        || !declaration.isObjectKind()
        || StringUtils.isBlank(userName)
        || StringUtils.isBlank(toolInput)) {
      return false;
    }
    String objectId;
    try {
      // This uses the same strict reader as enforce, so duplicate keys throw and the answer is no.
      JsonNode node = ARGUMENTS_MAPPER.readTree(toolInput);
      // Input that isn't a JSON object gives no object id, so the answer is no.
      JsonNode value = node instanceof ObjectNode objectNode ? objectNode.get(declaration.getObjectArg()) : null;
      objectId = value == null ? null : toObjectId(value, declaration);
    } catch (JacksonException e) {
      log.debug("Arguments of tool '{}' can't be read to tell whether '{}' may edit its object", toolDefinition.name(), userName, e);
      return false;
    }
    SpaceScopeResolver resolver = objectId == null ? null : getResolver(declaration.getResolver());
    if (resolver == null) {
      return false;
    }
    try {
      // Only Boolean.TRUE grants the edit. A null answer means no.
      return Boolean.TRUE.equals(resolver.canEdit(objectId, userName));
    } catch (RuntimeException e) {
      log.warn("Space scope resolver '{}' failed to tell whether '{}' may edit object {}: answered no",
               declaration.getResolver(),
               userName,
               objectId,
               e);
      return false;
    }
  }

  /**
   * @return true when the tool's annotations carry a true read-only hint
   */
  public static boolean isReadTool(SimpleToolDefinition toolDefinition) {
    return (toolDefinition != null && toolDefinition.getAnnotations() != null
        && Boolean.TRUE.equals(toolDefinition.getAnnotations().readOnlyHint()));
  }

  /**
   * Reads the arguments as one JSON object with distinct keys; blank input counts as an empty object.
   */
  private ObjectNode parseArguments(String toolName, String toolInput, Long spaceScope) {
    if (StringUtils.isBlank(toolInput)) {
      // Blank input becomes {}. A space-kind call then either gets the scope filled in or is
      // refused as giving no space.
      return ARGUMENTS_MAPPER.createObjectNode();
    }
    try {
      JsonNode node = ARGUMENTS_MAPPER.readTree(toolInput);
      if (node instanceof ObjectNode objectNode) {
        return objectNode;
      }
    } catch (JacksonException e) {
      log.debug("Arguments of tool '{}' refused under space scope {}", toolName, spaceScope, e);
    }
    // Both unparsable input and parsed input that isn't an object end here, for example [1] or
    // {"a":1,"a":2}.
    throw refuse(BAD_ARGUMENTS.formatted(spaceScope, toolName));
  }

  /**
   * Refuses any argument the declaration doesn't accept.
   */
  private void checkArgumentNames(String toolName, SpaceScopeDeclaration declaration, ObjectNode arguments, Long spaceScope) {
    Set<String> accepted = acceptedArguments(declaration);
    // Names must match exactly, so "SpaceId" isn't accepted for "spaceId".
    for (Map.Entry<String, JsonNode> argument : arguments.properties()) {
      if (!accepted.contains(argument.getKey())) {
        throw refuse(UNKNOWN_ARGUMENT.formatted(spaceScope, toolName, accepted, argument.getKey()));
      }
    }
  }

  /**
   * The argument names {@code declaration} accepts: its space or object argument, its allowed arguments and its false-only
   * arguments. Names are compared exactly.
   */
  private Set<String> acceptedArguments(SpaceScopeDeclaration declaration) {
    Set<String> accepted = new LinkedHashSet<>();
    if (declaration.isSpaceKind()) {
      accepted.add(declaration.getSpaceArg());
    } else if (declaration.isObjectKind()) {
      accepted.add(declaration.getObjectArg());
    }
    addAll(accepted, declaration.getAllowedArgs());
    addAll(accepted, declaration.getFalseOnlyArgs());
    return accepted;
  }

  private void addAll(Set<String> target, List<String> names) {
    if (CollectionUtils.isNotEmpty(names)) {
      // Blank names in the declaration are dropped rather than accepted as argument names.
      names.stream().filter(StringUtils::isNotBlank).forEach(target::add);
    }
  }

  /**
   * Refuses a false-only argument given as anything but null or boolean false.
   */
  private void checkFalseOnlyArguments(String toolName, SpaceScopeDeclaration declaration, ObjectNode arguments, Long spaceScope) {
    if (CollectionUtils.isEmpty(declaration.getFalseOnlyArgs())) {
      return;
    }
    for (String name : declaration.getFalseOnlyArgs()) {
      JsonNode value = arguments.get(name);
      // Only JSON null and boolean false pass. The string "false" and the number 0 are both
      // refused.
      if (value != null && !value.isNull() && (!value.isBoolean() || value.booleanValue())) {
        throw refuse(FALSE_ONLY.formatted(spaceScope, toolName, name));
      }
    }
  }

  /**
   * The space argument must be the scope's space. When absent, a read whose declaration says so gets the scope's space
   * filled in; otherwise the call is refused.
   */
  private String checkSpace(String toolName, SpaceScopeDeclaration declaration, String toolInput, ObjectNode arguments, Long spaceScope,
                            boolean write) {
    String spaceArg = declaration.getSpaceArg();
    JsonNode value = arguments.get(spaceArg);
    // A JSON null counts as absent, like a missing key.
    if (value != null && !value.isNull()) {
      // With scope 42, both 42 and "42" pass. "042", 42.0, -42 and "abc" all give null or another
      // id and are refused.
      if (!spaceScope.equals(toId(value))) {
        throw refuse(OUT_OF_SPACE.formatted(spaceScope, toolName, "%s %s".formatted(spaceArg, value), toolName, spaceArg, spaceScope));
      }
      return toolInput;
    } else if (!write && declaration.isUseScopeWhenAbsent()) { // Return the arguments with the scope value filled in
      // This changes the parsed node, and only this branch re-serializes it. For example, {} with
      // space argument spaceId under scope 7 becomes {"spaceId":7}.
      arguments.put(spaceArg, spaceScope.longValue());
      return ARGUMENTS_MAPPER.writeValueAsString(arguments);
    } else {
      throw refuse(OUT_OF_SPACE.formatted(spaceScope, toolName, "no " + spaceArg, toolName, spaceArg, spaceScope));
    }
  }

  /**
   * The object's space is resolved by the declared resolver and must be the scope's space; an unreadable id, a missing
   * resolver or an unresolved space refuses the call.
   */
  private void checkObject(String toolName, SpaceScopeDeclaration declaration, ObjectNode arguments, Long spaceScope) {
    String objectArg = declaration.getObjectArg();
    JsonNode value = arguments.get(objectArg);
    // A value present in the wrong form also gives null here and is refused, just like an absent
    // one.
    String objectId = value == null ? null : toObjectId(value, declaration);
    if (objectId == null) {
      throw refuse(OUT_OF_SPACE_OBJECT.formatted(spaceScope, toolName, objectArg, value == null ? "(none)" : value));
    }
    SpaceScopeResolver resolver = getResolver(declaration.getResolver());
    if (resolver == null) { // No resolver, or several, registered under that name
      throw refuse(NOT_AVAILABLE.formatted(toolName, spaceScope));
    }
    // A null space, whether unknown or from a failed resolver, never equals the scope, so the call
    // is refused.
    if (!spaceScope.equals(spaceOf(resolver, declaration.getResolver(), objectId))) {
      throw refuse(OUT_OF_SPACE_OBJECT.formatted(spaceScope, toolName, objectArg, objectId));
    }
  }

  /**
   * Asks the resolver for the object's space; a failing resolver answers null, so the call is refused.
   */
  private Long spaceOf(SpaceScopeResolver resolver, String resolverName, String objectId) {
    try {
      return resolver.spaceOf(objectId);
    } catch (RuntimeException e) {
      log.warn("Space scope resolver '{}' failed on object {}: the call is refused", resolverName, objectId, e);
      return null;
    }
  }

  /**
   * The single resolver registered under {@code name}, or {@code null} when there is none or more than one.
   */
  private SpaceScopeResolver getResolver(String name) {
    // Resolvers are looked up on each call. A resolver whose name can't be read yields null and
    // never equals the declared name.
    List<SpaceScopeResolver> resolvers = spaceScopeResolvers == null ? List.of() : spaceScopeResolvers.orderedStream()
                                                                                                      .filter(resolver -> name.equals(
                                                                                                          nameOf(resolver)))
                                                                                                      .toList();
    // Two resolvers with the same name are refused rather than one of them being picked. Picking
    // by order could check the object against the wrong resolver.
    if (resolvers.size() > 1) {
      log.warn("{} space scope resolvers are named '{}': the tools naming it are refused under a space scope",
               resolvers.size(),
               name);
    }
    return resolvers.size() == 1 ? resolvers.get(0) : null;
  }

  /**
   * The resolver's name, or null when it fails to give one, so it matches no declaration.
   */
  private String nameOf(SpaceScopeResolver resolver) {
    try {
      return resolver.getName();
    } catch (RuntimeException e) {
      log.warn("Space scope resolver '{}' failed to give its name", resolver, e);
      return null;
    }
  }

  /**
   * A positive id from an integral number or a decimal string, or null for any other value.
   */
  private Long toId(JsonNode value) {
    // This admits only integral numbers that fit a long and are above zero. 0 and negative numbers
    // give null.
    if (value.isIntegralNumber() && value.canConvertToLong()) {
      long id = value.longValue();
      return id > 0 ? id : null;
    }
    // The pattern rules out signs, whitespace and leading zeros, so each id has one accepted
    // string form.
    if (value.isString() && DECIMAL_ID.matcher(value.stringValue()).matches()) {
      try {
        return Long.valueOf(value.stringValue()); // 19 digits may still exceed a long
      } catch (NumberFormatException e) {
        // For example, "9223372036854775808" matches the pattern but is one past Long.MAX_VALUE,
        // so it gives null.
        return null;
      }
    }
    return null;
  }

  /**
   * The object's id in the form its declaration gives: a hex id, a Matrix room id, or else a decimal id; null when the value
   * doesn't match that form.
   */
  private String toObjectId(JsonNode value, SpaceScopeDeclaration declaration) {
    if (declaration.isHexId()) {
      // Hex ids must be lowercase strings. "ABC…" and a number are both refused.
      return value.isString() && HEX32_ID.matcher(value.stringValue()).matches() ? value.stringValue() : null;
    }
    if (declaration.isMatrixRoomId()) {
      return value.isString() && MATRIX_ROOM_ID.matcher(value.stringValue()).matches() ? value.stringValue() : null;
    }
    // The decimal form is normalized, so 42 and "42" both reach the resolver as "42".
    Long id = toId(value);
    return id == null ? null : String.valueOf(id);
  }

  /**
   * This returns the exception rather than throwing it. Callers write throw refuse(...), so the
   * compiler sees that the branch ends there.
   */
  private SpaceScopeRefusedException refuse(String message) {
    log.debug("Tool call refused under a space scope: {}", message);
    return new SpaceScopeRefusedException(message);
  }
}
