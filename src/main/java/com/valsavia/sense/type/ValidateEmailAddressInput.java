/*
 * Holds one email address as a GraphQL input value: the Builder rejects a null address, and the
 * marshaller writes it as a single string field named "emailAddress".
 */
package com.valsavia.sense.type;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

public final class ValidateEmailAddressInput implements InputType {

  private final String emailAddress;

  /**
   * Cached result of hashCode(), valid only once hashCodeMemoized is true.
   */
  private transient volatile int hashCode;

  private transient volatile boolean hashCodeMemoized;

  ValidateEmailAddressInput(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public String emailAddress() {
    return emailAddress;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeString("emailAddress", emailAddress);
      }
    };
  }

  @Override
  public int hashCode() {
    // Computed on first call only, since the address never changes; two threads racing here both
    // store the same value.
    if (!hashCodeMemoized) {
      int h = 1;
      // Starting from 1, h becomes 1000003 and is then XORed with the address's own hash.
      h *= 1000003;
      h ^= emailAddress.hashCode();
      hashCode = h;
      hashCodeMemoized = true;
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ValidateEmailAddressInput) {
      ValidateEmailAddressInput that = (ValidateEmailAddressInput) o;
      // Equality rests only on the address, matching what hashCode() mixes in.
      return this.emailAddress.equals(that.emailAddress);
    }
    return false;
  }

  public static final class Builder {
    private String emailAddress;

    Builder() {
    }

    public Builder emailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
      return this;
    }

    public ValidateEmailAddressInput build() {
      // Rejecting null here lets equals() and hashCode() dereference emailAddress without a null
      // check.
      Utils.checkNotNull(emailAddress, "emailAddress == null");
      return new ValidateEmailAddressInput(emailAddress);
    }
  }
}
