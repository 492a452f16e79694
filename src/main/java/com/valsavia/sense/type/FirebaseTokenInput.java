/*
 * Immutable request input with a required schema key and an optional anonymous token. build()
 * checks only the key. The token stays absent unless set, and the marshaller writes it only when
 * its Input is defined. equals and the memoized hashCode combine both fields, comparing the token
 * through its Input wrapper.
 */
package com.valsavia.sense.type;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

/**
 * A parameter object for a Firebase token request
 */
public final class FirebaseTokenInput implements InputType {
  private final String topLevelSchemaKey;

  private final Input<String> anonymousUidToken;

  private transient volatile int $hashCode;

  private transient volatile boolean $hashCodeMemoized;

  FirebaseTokenInput(String topLevelSchemaKey, Input<String> anonymousUidToken) {
    this.topLevelSchemaKey = topLevelSchemaKey;
    this.anonymousUidToken = anonymousUidToken;
  }

  public String topLevelSchemaKey() {
    return this.topLevelSchemaKey;
  }

  /**
   * Unwraps the token; the result is null when the token was never set or was set to null.
   */
  public String anonymousUidToken() {
    return this.anonymousUidToken.value;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeString("topLevelSchemaKey", topLevelSchemaKey);
        // An absent token omits the field, while one set through anonymousUidToken(null) is
        // defined and is written as null.
        if (anonymousUidToken.defined) {
          writer.writeString("anonymousUidToken", anonymousUidToken.value);
        }
      }
    };
  }

  @Override
  public int hashCode() {
    if (!$hashCodeMemoized) {
      int h = 1;
      h *= 1000003;
      h ^= topLevelSchemaKey.hashCode();
      h *= 1000003;
      h ^= anonymousUidToken.hashCode();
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
    if (o instanceof FirebaseTokenInput) {
      FirebaseTokenInput that = (FirebaseTokenInput) o;
      return this.topLevelSchemaKey.equals(that.topLevelSchemaKey)
       && this.anonymousUidToken.equals(that.anonymousUidToken);
    }
    return false;
  }

  public static final class Builder {
    private String topLevelSchemaKey;

    /**
     * Starts absent, so the token is optional by default.
     */
    private Input<String> anonymousUidToken = Input.absent();

    Builder() {
    }

    public Builder topLevelSchemaKey(String topLevelSchemaKey) {
      this.topLevelSchemaKey = topLevelSchemaKey;
      return this;
    }

    public Builder anonymousUidToken(String anonymousUidToken) {
      this.anonymousUidToken = Input.fromNullable(anonymousUidToken);
      return this;
    }

    /**
     * Accepts a prebuilt Input, for example Input.absent() to undo an earlier setter call; a null
     * wrapper fails immediately.
     */
    public Builder anonymousUidTokenInput(Input<String> anonymousUidToken) {
      this.anonymousUidToken = Utils.checkNotNull(anonymousUidToken, "anonymousUidToken == null");
      return this;
    }

    /**
     * Only the schema key is required here; a build with no token call produces input without the
     * field.
     */
    public FirebaseTokenInput build() {
      Utils.checkNotNull(topLevelSchemaKey, "topLevelSchemaKey == null");
      return new FirebaseTokenInput(topLevelSchemaKey, anonymousUidToken);
    }
  }
}
