/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package org.exoplatform.commons.api.settings;

public class SettingValue<T> {

  private final T value;

  private SettingValue(T value) {
    this.value = value;
  }

  public static SettingValue<String> create(String value) {
    return new SettingValue<>(value);
  }

  public T getValue() {
    return value;
  }
}
