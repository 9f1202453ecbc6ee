/*
 * An immutable Host value that pairs a HostBindingOffer with a pending flag, with equality,
 * hashing and toString built from both fields.
 */
package app.login;

import app.account.HostBindingOffer;

public final class BindingWaiting implements Host {
  public final HostBindingOffer offer;
  public final boolean pending;

  public BindingWaiting(HostBindingOffer offer, boolean pending) {
    this.offer = offer;
    this.pending = pending;
  }

  @Override
  public final boolean equals(Object o) {
    if (this != o) {
      if (o instanceof BindingWaiting) {
        BindingWaiting other = (BindingWaiting) o;
        // offer must be non-null, since equals and hashCode call its methods directly.
        if (this.offer.equals(other.offer) && this.pending == other.pending) {
           return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    int result = this.offer.hashCode() * 31;
    // Combines as offer.hashCode() * 31 plus Boolean.hashCode(pending), so an offer hash of 10
    // gives 310 + 1231 = 1541 when pending and 310 + 1237 = 1547 when not.
    return Boolean.hashCode(this.pending) + result;
  }

  @Override
  public final String toString() {
    return "BindingWaiting(offer=" + this.offer + ", pending=" + this.pending + ")";
  }
}
