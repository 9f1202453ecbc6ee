/*
 * An immutable Host value that holds only whether the entered code is invalid.
 */
package app.login;

public final class CodeEntry implements Host {
  public final boolean invalid;

  public CodeEntry(boolean invalid) {
    this.invalid = invalid;
  }

  @Override
  public final boolean equals(Object o) {
    if (this != o) {
      if (o instanceof CodeEntry) {
        CodeEntry other = (CodeEntry) o;
        if (this.invalid == other.invalid) {
           return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    // Gives 1231 when invalid is true and 1237 when it is false, which matches equals comparing
    // that field alone.
    return Boolean.hashCode(this.invalid);
  }

  @Override
  public final String toString() {
    return "CodeEntry(invalid=" + this.invalid + ")";
  }
}
