/*
 * Immutable request input for creating a user, with five required strings and one optional
 * date-of-birth timestamp. Builder collects the values, and build() won't construct the input
 * while any of the five strings is null; the timestamp starts absent. marshaller always writes the
 * five strings but writes the timestamp only when its Input is defined, so an untouched timestamp
 * is left out of the request. equals and the memoized hashCode cover all six fields.
 */
package com.valsavia.sense.type;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

/**
 * A parameter object that can be provided to create a user
 */
public final class CreateUserInput implements InputType {
  private final String emailAddress;

  private final String firstName;

  private final String password;

  private final String anonymousUidToken;

  private final String topLevelSchemaKey;

  /**
   * Wrapped in Input so that leaving the field unset can be told apart from setting it; the
   * marshaller reads defined to decide.
   */
  private final Input<Double> dateOfBirthTs;

  private transient volatile int $hashCode;

  private transient volatile boolean $hashCodeMemoized;

  CreateUserInput(String emailAddress, String firstName, String password,
      String anonymousUidToken, String topLevelSchemaKey, Input<Double> dateOfBirthTs) {
    this.emailAddress = emailAddress;
    this.firstName = firstName;
    this.password = password;
    this.anonymousUidToken = anonymousUidToken;
    this.topLevelSchemaKey = topLevelSchemaKey;
    this.dateOfBirthTs = dateOfBirthTs;
  }

  public String emailAddress() {
    return this.emailAddress;
  }

  public String firstName() {
    return this.firstName;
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

  /**
   * Returns the wrapped value, which is null both when the field is absent and when null was set
   * explicitly.
   */
  public Double dateOfBirthTs() {
    return this.dateOfBirthTs.value;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeString("emailAddress", emailAddress);
        writer.writeString("firstName", firstName);
        writer.writeString("password", password);
        writer.writeString("anonymousUidToken", anonymousUidToken);
        writer.writeString("topLevelSchemaKey", topLevelSchemaKey);
        // An undefined input omits the key instead of sending a null.
        if (dateOfBirthTs.defined) {
          writer.writeDouble("dateOfBirthTs", dateOfBirthTs.value);
        }
      }
    };
  }

  @Override
  public int hashCode() {
    // Computed once and then reused; every field is final, so the cached value can't go stale.
    if (!$hashCodeMemoized) {
      // Each field multiplies the running value by 1000003 before its own hash is XOR-ed in, so
      // field order affects the result.
      int h = 1;
      h *= 1000003;
      h ^= emailAddress.hashCode();
      h *= 1000003;
      h ^= firstName.hashCode();
      h *= 1000003;
      h ^= password.hashCode();
      h *= 1000003;
      h ^= anonymousUidToken.hashCode();
      h *= 1000003;
      h ^= topLevelSchemaKey.hashCode();
      h *= 1000003;
      h ^= dateOfBirthTs.hashCode();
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
    if (o instanceof CreateUserInput) {
      CreateUserInput that = (CreateUserInput) o;
      return this.emailAddress.equals(that.emailAddress)
       && this.firstName.equals(that.firstName)
       && this.password.equals(that.password)
       && this.anonymousUidToken.equals(that.anonymousUidToken)
       && this.topLevelSchemaKey.equals(that.topLevelSchemaKey)
       && this.dateOfBirthTs.equals(that.dateOfBirthTs);
    }
    return false;
  }

  public static final class Builder {
    private String emailAddress;

    private String firstName;

    private String password;

    private String anonymousUidToken;

    private String topLevelSchemaKey;

    /**
     * Defaults to absent, so a builder that never touches the timestamp produces input the
     * marshaller leaves it out of.
     */
    private Input<Double> dateOfBirthTs = Input.absent();

    Builder() {
    }

    public Builder emailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
      return this;
    }

    public Builder firstName(String firstName) {
      this.firstName = firstName;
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
     * fromNullable marks the value defined even when it is null, so passing null sends an explicit
     * null rather than omitting the field.
     */
    public Builder dateOfBirthTs(Double dateOfBirthTs) {
      this.dateOfBirthTs = Input.fromNullable(dateOfBirthTs);
      return this;
    }

    /**
     * Takes a ready-made Input, so a caller can pass Input.absent() to clear an earlier setting; a
     * null wrapper is rejected at once.
     */
    public Builder dateOfBirthTsInput(Input<Double> dateOfBirthTs) {
      this.dateOfBirthTs = Utils.checkNotNull(dateOfBirthTs, "dateOfBirthTs == null");
      return this;
    }

    /**
     * Setters accept null freely. The check happens only here and throws for the first missing
     * required string, in the order listed.
     */
    public CreateUserInput build() {
      Utils.checkNotNull(emailAddress, "emailAddress == null");
      Utils.checkNotNull(firstName, "firstName == null");
      Utils.checkNotNull(password, "password == null");
      Utils.checkNotNull(anonymousUidToken, "anonymousUidToken == null");
      Utils.checkNotNull(topLevelSchemaKey, "topLevelSchemaKey == null");
      return new CreateUserInput(emailAddress, firstName, password, anonymousUidToken, topLevelSchemaKey, dateOfBirthTs);
    }
  }
}
