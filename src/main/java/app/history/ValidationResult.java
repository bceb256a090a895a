/*
 * Holds a validity flag, a start date, an expiry date and an error text. equals and hashCode both
 * use all four fields and accept nulls, so equal results always hash alike. The three-argument
 * constructor always yields an invalid result with no start date.
 */
package app.history;

import java.util.Objects;

public final class ValidationResult {
    public final String expiryDate;
    public final String startDate;
    public final String error;
    public final boolean valid;

    // bit 4 of mask leaves expiryDate unset
    public ValidationResult(int mask, String expiryDate, String error) {
        // valid is false and startDate is null here. For example, mask 4 with expiry "x" stores
        // null, while mask 0 keeps "x".
        this(false, null, (mask & 4) != 0 ? null : expiryDate, error);
    }

    public ValidationResult(boolean valid, String startDate, String expiryDate, String error) {
        this.valid = valid;
        this.startDate = startDate;
        this.expiryDate = expiryDate;
        this.error = error;
    }

  @Override public final boolean equals (Object other) {
    if (this == other) return true;
    if (!(other instanceof ValidationResult)) return false;

    ValidationResult r = (ValidationResult) other;

    return this.valid == r.valid
        && Objects.equals(this.startDate, r.startDate)
        && Objects.equals(this.expiryDate, r.expiryDate)
        && Objects.equals(this.error, r.error);
  }

    @Override
    public final int hashCode() {
        // Each field is folded in with a multiplier of 31 in the order valid, startDate,
        // expiryDate, error, and a null contributes 0. With all strings null, the result is just
        // Boolean.hashCode(valid) times 31 three times.
        int n = Boolean.hashCode(this.valid);
        int n2 = n * 31;
        String string = this.startDate;
        int n3 = string == null ? 0 : ((Object)string).hashCode();
        int n4 = (n2 + n3) * 31;
        String string2 = this.expiryDate;
        n = string2 == null ? 0 : ((Object)string2).hashCode();
        n2 = (n4 + n) * 31;
        string = this.error;
        n3 = string != null ? ((Object)string).hashCode() : 0;
        return n2 + n3;
    }

    @Override
    public final String toString() {
        // The text starts with "Result(" rather than the class name.
        StringBuilder stringBuilder = new StringBuilder("Result(valid=");
        stringBuilder.append(this.valid);
        stringBuilder.append(", startDate=");
        stringBuilder.append(this.startDate);
        stringBuilder.append(", expiryDate=");
        stringBuilder.append(this.expiryDate);
        stringBuilder.append(", error=");
        stringBuilder.append(this.error);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
