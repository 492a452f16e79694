/*
 * Immutable request input for redeeming a link login token, holding that token, an anonymous token
 * and a schema key, all required. Builder's build() rejects a null for any of them before calling
 * the package-private constructor. marshaller emits the three as string fields, and equals and the
 * cached hashCode compare or combine all three in declaration order.
 */
package com.valsavia.sense.type;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

/**
 * A parameter object for redeeming a link login token
 */
public final class RedeemLinkLoginTokenInput implements InputType {
  private final String linkLoginToken;

  private final String anonymousUidToken;

  private final String topLevelSchemaKey;

  /**
   * Not part of the serialized state; it is recomputed on the first hashCode call after
   * deserialization.
   */
  private transient volatile int $hashCode;

  private transient volatile boolean $hashCodeMemoized;

  RedeemLinkLoginTokenInput(String linkLoginToken, String anonymousUidToken,
      String topLevelSchemaKey) {
    this.linkLoginToken = linkLoginToken;
    this.anonymousUidToken = anonymousUidToken;
    this.topLevelSchemaKey = topLevelSchemaKey;
  }

  public String linkLoginToken() {
    return this.linkLoginToken;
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
        writer.writeString("linkLoginToken", linkLoginToken);
        writer.writeString("anonymousUidToken", anonymousUidToken);
        writer.writeString("topLevelSchemaKey", topLevelSchemaKey);
      }
    };
  }

  @Override
  public int hashCode() {
    // Cached once computed, since all inputs are final fields.
    if (!$hashCodeMemoized) {
      int h = 1;
      h *= 1000003;
      // Multiplying before each XOR makes position matter, so swapping the two token values
      // usually changes the hash.
      h ^= linkLoginToken.hashCode();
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
    if (o instanceof RedeemLinkLoginTokenInput) {
      RedeemLinkLoginTokenInput that = (RedeemLinkLoginTokenInput) o;
      // Plain string equality on each field; instances of other classes, including the other input
      // types, never compare equal.
      return this.linkLoginToken.equals(that.linkLoginToken)
       && this.anonymousUidToken.equals(that.anonymousUidToken)
       && this.topLevelSchemaKey.equals(that.topLevelSchemaKey);
    }
    return false;
  }

  public static final class Builder {
    private String linkLoginToken;

    private String anonymousUidToken;

    private String topLevelSchemaKey;

    Builder() {
    }

    public Builder linkLoginToken(String linkLoginToken) {
      this.linkLoginToken = linkLoginToken;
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
     * Setters accept anything; nulls are caught only here, checked in field order.
     */
    public RedeemLinkLoginTokenInput build() {
      Utils.checkNotNull(linkLoginToken, "linkLoginToken == null");
      Utils.checkNotNull(anonymousUidToken, "anonymousUidToken == null");
      Utils.checkNotNull(topLevelSchemaKey, "topLevelSchemaKey == null");
      return new RedeemLinkLoginTokenInput(linkLoginToken, anonymousUidToken, topLevelSchemaKey);
    }
  }
}
