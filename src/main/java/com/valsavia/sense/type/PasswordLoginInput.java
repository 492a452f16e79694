/*
 * Immutable request input for a password login, holding four required strings: email, password,
 * anonymous token and schema key. Builder gathers them, and build() refuses a null for any of
 * them, so instances from the builder have no null fields. marshaller writes all four as string
 * fields in a fixed order, and equals and the memoized hashCode use all four.
 */
package com.valsavia.sense.type;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

/**
 * A parameter object that can be provided to login via password
 */
public final class PasswordLoginInput implements InputType {
  private final String emailAddress;

  private final String password;

  private final String anonymousUidToken;

  private final String topLevelSchemaKey;

  /**
   * Transient, so serialization skips the cache. Volatile, so a flag and value written by one
   * thread are visible to others.
   */
  private transient volatile int $hashCode;

  private transient volatile boolean $hashCodeMemoized;

  PasswordLoginInput(String emailAddress, String password, String anonymousUidToken,
      String topLevelSchemaKey) {
    this.emailAddress = emailAddress;
    this.password = password;
    this.anonymousUidToken = anonymousUidToken;
    this.topLevelSchemaKey = topLevelSchemaKey;
  }

  public String emailAddress() {
    return this.emailAddress;
  }

  public String password() {
    return this.password;
  }

  public String anonymousUidToken() {
    return this.anonymousUidToken;
  }

  public String topLevelSchemaKey() {
    return this.topLevelSchemaKey;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeString("emailAddress", emailAddress);
        writer.writeString("password", password);
        writer.writeString("anonymousUidToken", anonymousUidToken);
        writer.writeString("topLevelSchemaKey", topLevelSchemaKey);
      }
    };
  }

  @Override
  public int hashCode() {
    // Computed on the first call and cached; the four fields are final, so the cached value stays
    // valid.
    if (!$hashCodeMemoized) {
      // Each step multiplies by 1000003 and then XORs in a field hash, in declaration order; int
      // overflow wraps, which only scrambles the bits further.
      int h = 1;
      h *= 1000003;
      h ^= emailAddress.hashCode();
      h *= 1000003;
      h ^= password.hashCode();
      h *= 1000003;
      h ^= anonymousUidToken.hashCode();
      h *= 1000003;
      h ^= topLevelSchemaKey.hashCode();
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
    if (o instanceof PasswordLoginInput) {
      PasswordLoginInput that = (PasswordLoginInput) o;
      // Compares field by field and stops at the first mismatch; objects of any other class are
      // never equal.
      return this.emailAddress.equals(that.emailAddress)
       && this.password.equals(that.password)
       && this.anonymousUidToken.equals(that.anonymousUidToken)
       && this.topLevelSchemaKey.equals(that.topLevelSchemaKey);
    }
    return false;
  }

  public static final class Builder {
    private String emailAddress;

    private String password;

    private String anonymousUidToken;

    private String topLevelSchemaKey;

    Builder() {
    }

    public Builder emailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
      return this;
    }

    public Builder password(String password) {
      this.password = password;
      return this;
    }

    public Builder anonymousUidToken(String anonymousUidToken) {
      this.anonymousUidToken = anonymousUidToken;
      return this;
    }

    public Builder topLevelSchemaKey(String topLevelSchemaKey) {
      this.topLevelSchemaKey = topLevelSchemaKey;
      return this;
    }

    /**
     * Each check throws on the first null in the listed order, so a builder missing both password
     * and token reports the password.
     */
    public PasswordLoginInput build() {
      Utils.checkNotNull(emailAddress, "emailAddress == null");
      Utils.checkNotNull(password, "password == null");
      Utils.checkNotNull(anonymousUidToken, "anonymousUidToken == null");
      Utils.checkNotNull(topLevelSchemaKey, "topLevelSchemaKey == null");
      return new PasswordLoginInput(emailAddress, password, anonymousUidToken, topLevelSchemaKey);
    }
  }
}
