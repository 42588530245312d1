package io.melbetro.mcp.server.plugin;

/**
 * Tells which space an object belongs to, and whether a user may edit it, for the tools whose space scope declaration names
 * this resolver.
 *
 * <p>Both operations take the object's bare id, as the declaration's kind gives it: a decimal id, a lowercase 32-digit hex
 * id, or a Matrix room id.</p>
 */
public interface SpaceScopeResolver {

  /**
   * @return the name this resolver is looked up by from a tool's space scope declaration
   */
  String getName();

  /**
   * @param  objectId bare id of the object whose space is asked for
   * @return          the id of the space the object belongs to, or {@code null} when it can't be determined
   */
  Long spaceOf(String objectId);

  /**
   * @param  objectId bare id of the object an edit would target
   * @param  userName the user whose edit rights are asked about
   * @return          true when {@code userName} may edit the object; false by default
   */
  default Boolean canEdit(String objectId, String userName) {
    // Resolvers that don't override this deny every edit. mayEdit also counts a null answer as no,
    // because it only accepts Boolean.TRUE.
    return Boolean.FALSE;
  }

}
