package io.melbetro.mcp.server.model;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The scope declaration of a tool, used to gate its execution on the
 * requester's membership in the targeted space(s).
 * <p>
 * A scope carries exactly one of three kinds (see the {@code is*Kind}
 * methods):
 * <ul>
 * <li><b>Space-scoped</b> ({@code spaceArg}): the value of this argument is the
 * targeted space id.
 * <li><b>Object-scoped</b> ({@code objectArg} + {@code resolver}): the space is
 * the one owning the object the argument is about, found through the named
 * resolver.
 * <li><b>Unscoped</b> ({@code unscoped}): the tool acts on no space.
 * </ul>
 * Write tools can't be unscoped and carry no {@code when_absent}. An
 * {@link #idFormat} is only allowed on object-kind scopes, and a
 * {@link #spaceRole} must be one of {@link #SPACE_ROLES} (or
 * {@link #SPACE_ROLE_EDITOR} for object-kind scopes).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@AllArgsConstructor
@NoArgsConstructor
public class SpaceScopeDeclaration {
  /**
   * {@link #whenAbsent} value: the space is taken from the session scope when
   * the space argument is absent.
   */
  public static final String USE_SCOPE = "use_scope";

  /** {@link #idFormat} value: the argument carries a numeric id. */
  public static final String ID_FORMAT_NUMERIC = "numeric";

  /** {@link #idFormat} value: the argument carries an hexadecimal id. */
  public static final String ID_FORMAT_HEX32 = "hex32";

  /** {@link #idFormat} value: the argument carries a Matrix room id. */
  public static final String ID_FORMAT_MATRIX_ROOM = "matrix_room";

  /** {@link #spaceRole} value: basic contribution permission. */
  public static final String SPACE_ROLE_MEMBER = "member";

  /** {@link #spaceRole} value: content contribution permission. */
  public static final String SPACE_ROLE_REDACTOR = "redactor";

  /** {@link #spaceRole} value: publication permission. */
  public static final String SPACE_ROLE_PUBLISHER = "publisher";

  /** {@link #spaceRole} value: space administration permission. */
  public static final String SPACE_ROLE_MANAGER = "manager";

  /**
   * {@link #spaceRole} value whose required level depends on the object
   * itself. Listed in no {@link #SPACE_ROLES} level and only well-formed for
   * object-kind scopes that aren't {@link #spaceAdmin}.
   */
  public static final String SPACE_ROLE_EDITOR = "editor";

  /** The permission levels, by increasing power. */
  public static final List<String> SPACE_ROLES = List.of(SPACE_ROLE_MEMBER,
                                                        SPACE_ROLE_REDACTOR,
                                                        SPACE_ROLE_PUBLISHER,
                                                        SPACE_ROLE_MANAGER);

  /** Name of the declared argument carrying the target space id. */
  @JsonProperty("space_arg")
  private String spaceArg;

  /**
   * Behavior when the space argument is absent ({@link #USE_SCOPE}); must be
   * blank for write tools.
   */
  @JsonProperty("when_absent")
  private String whenAbsent;

  /**
   * Name of the declared argument carrying the object identifier (object-kind
   * scopes).
   */
  @JsonProperty("object_arg")
  private String objectArg;

  /** Name of the resolver to use (object-kind scopes). */
  @JsonProperty("resolver")
  private String resolver;

  /** {@code true} when the tool acts on no space at all (unscoped kind). */
  @JsonProperty("unscoped")
  private boolean unscoped;

  /**
   * Other argument names whose space references get a membership check.
   */
  @JsonProperty("allowed_args")
  private List<String> allowedArgs;

  /**
   * {@link #allowedArgs} entries checked only when their boolean value is
   * {@code false}.
   */
  @JsonProperty("false_only_args")
  private List<String> falseOnlyArgs;

  /** Whether the tool requires the space administration permission. */
  @JsonProperty("space_admin")
  private boolean spaceAdmin;

  /**
   * Format of the object argument ({@link #ID_FORMAT_NUMERIC},
   * {@link #ID_FORMAT_HEX32} or {@link #ID_FORMAT_MATRIX_ROOM}).
   */
  @JsonProperty("id_format")
  private String idFormat;

  /** Permission level of the space-or-object argument. */
  @JsonProperty("space_role")
  private String spaceRole;

  /**
   * Space kind means only spaceArg is set. A stray objectArg, resolver or unscoped flag
   * disqualifies it, so a mixed declaration matches no kind.
   */
  @JsonIgnore
  public boolean isSpaceKind() {
    return isNotBlank(spaceArg) && isBlank(objectArg) && isBlank(resolver) && !unscoped;
  }

  /**
   * Both objectArg and resolver are needed. Either one alone matches no kind and fails
   * isWellFormedFor.
   */
  @JsonIgnore
  public boolean isObjectKind() {
    return isNotBlank(objectArg) && isNotBlank(resolver) && isBlank(spaceArg) && !unscoped;
  }

  /**
   * The unscoped flag counts only when no argument or resolver is named alongside it.
   */
  @JsonIgnore
  public boolean isUnscopedKind() {
    return unscoped && isBlank(spaceArg) && isBlank(objectArg) && isBlank(resolver);
  }

  /**
   * Validates the declaration for its use kind: exactly one kind must be
   * declared ({@code spaceArg}, {@code objectArg} + {@code resolver}, or
   * {@code unscoped}), write tools must not be unscoped nor declare a
   * {@code whenAbsent}, and the {@code idFormat} and {@code spaceRole} must be
   * well-formed.
   *
   * @param  write tool direction: {@code true} for update, {@code false} for
   *               read
   * @return       {@code true} when the declaration is well-formed
   */
  @JsonIgnore
  public boolean isWellFormedFor(final boolean write) {
    // The three kind checks exclude each other, so kinds is only ever 0 or 1. Setting both
    // spaceArg and objectArg gives 0, which is refused.
    final int kinds = (isSpaceKind() ? 1 : 0) + (isObjectKind() ? 1 : 0) + (isUnscopedKind() ? 1 : 0);
    // A write tool must target a space, and an explicit one: a blank whenAbsent means it never
    // takes the space from the session scope.
    return kinds == 1
        && (!write || (!isUnscopedKind() && isBlank(whenAbsent)))
        && isIdFormatWellFormed()
        && isSpaceRoleWellFormed();
  }

  /**
   * The effective permission level of the space-or-object argument for a
   * direction: none for read tools, {@code manager} for {@link #spaceAdmin}
   * tools or when no {@code spaceRole} is declared, the declared
   * {@code spaceRole} otherwise.
   *
   * @param  write direction of the invocation request
   * @return       the required role, or {@code null} when none applies
   */
  @JsonIgnore
  public String getEffectiveSpaceRole(final boolean write) {
    if (!write) {
      // Read tools require no space role
      return null;
    }
    // spaceAdmin overrides the declared role, so spaceAdmin with "member" still yields manager. A
    // null or blank role also yields manager, so writes default to the highest level.
    return !spaceAdmin && !isBlank(spaceRole) ? spaceRole : SPACE_ROLE_MANAGER;
  }

  private boolean isSpaceRoleWellFormed() {
    // Null is valid and means manager for writes. Any non-null value must pass the checks below,
    // so a blank one fails.
    if (spaceRole == null) {
      return true;
    }
    // The editor level is reserved to object-targeting, non-admin tools
    if (SPACE_ROLE_EDITOR.equals(spaceRole)) {
      // Editor is absent from SPACE_ROLES, so this branch is the only way it can pass.
      return isObjectKind() && !spaceAdmin;
    }
    // Other levels must be a known role, on a scoped tool, and only manager
    // for admin tools
    return SPACE_ROLES.contains(spaceRole)
        && !isUnscopedKind()
        && (!spaceAdmin || SPACE_ROLE_MANAGER.equals(spaceRole));
  }

  /**
   * @return {@code true} when the argument carries a hexadecimal id
   */
  @JsonIgnore
  public boolean isHexId() {
    // Null or unknown formats return false here and in isMatrixRoomId.
    return ID_FORMAT_HEX32.equals(idFormat);
  }

  /**
   * @return {@code true} when the argument carries a Matrix room id
   */
  @JsonIgnore
  public boolean isMatrixRoomId() {
    return ID_FORMAT_MATRIX_ROOM.equals(idFormat);
  }

  private boolean isIdFormatWellFormed() {
    // Leaving the format unset is fine for every kind. A set format must be one of the three
    // constants and only on an object-kind scope, so "numeric" on a space-kind scope fails.
    return idFormat == null
        || (isObjectKind()
            && (ID_FORMAT_NUMERIC.equals(idFormat)
                || ID_FORMAT_HEX32.equals(idFormat)
                || ID_FORMAT_MATRIX_ROOM.equals(idFormat)));
  }

  /**
   * @return {@code true} when {@code whenAbsent} is explicitly set to
   *         {@link #USE_SCOPE}
   */
  @JsonIgnore
  public boolean isUseScopeWhenAbsent() {
    // Exact, case-sensitive match; null or any other value returns false.
    return USE_SCOPE.equals(whenAbsent);
  }
}
