/*
 * Immutable request input carrying one email address. It is built through Builder, which rejects a
 * null email, and marshaller writes it as a single emailAddress string field. Equality and the
 * cached hash code depend only on that email.
 */
package com.valsavia.sense.type;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

/**
 * A parameter object for creating a link login
 */
public final class CreateLinkLoginInput implements InputType {
  private final String emailAddress;

  /**
   * The hash cache fields are transient, so Java serialization skips them and a deserialized copy
   * recomputes on first use.
   */
  private transient volatile int $hashCode;

  private transient volatile boolean $hashCodeMemoized;

  CreateLinkLoginInput(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public String emailAddress() {
    return this.emailAddress;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeString("emailAddress", emailAddress);
      }
    };
  }

  @Override
  public int hashCode() {
    if (!$hashCodeMemoized) {
      int h = 1;
      // With email "a" (hash 97), h becomes 1000003 XOR 97, which is 999970.
      h *= 1000003;
      h ^= emailAddress.hashCode();
      $hashCode = h;
      $hashCodeMemoized = true;
    }
    return $hashCode;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CreateLinkLoginInput) {
      CreateLinkLoginInput that = (CreateLinkLoginInput) o;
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

    public CreateLinkLoginInput build() {
      Utils.checkNotNull(emailAddress, "emailAddress == null");
      return new CreateLinkLoginInput(emailAddress);
    }
  }
}
