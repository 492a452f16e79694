/*
 * Sends an email validation input through a GraphQL query with one required variable and reads
 * back a nullable result holding a valid flag and a validationFailureCode. The query is built with
 * the constructor or the Builder, and it exposes its variable through Variables. parse passes the
 * JSON reply through SimpleOperationResponseParser to Data.Mapper and then to
 * ValidateEmailAddress.Mapper. Both marshaller methods use the shared $responseFields arrays to
 * write the fields back, in the same order the mappers read them.
 */
package com.valsavia.sense;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;
import com.apollographql.apollo.response.ScalarTypeAdapters;
import com.valsavia.sense.type.ValidateEmailAddressInput;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.BufferedSource;

/**
 * The ValidateEmailAddress query in Apollo Android 1.x codegen shape.
 * It selects only the fields the app reads.
 */
public final class ValidateEmailAddressQuery implements Query<ValidateEmailAddressQuery.Data, ValidateEmailAddressQuery.Data, ValidateEmailAddressQuery.Variables> {
  public static final String OPERATION_ID = "181ad2c93ed7e6553a5dcff7039525fe5458c95c818089f206e5b9a764e11f43";

  /**
   * $input is declared non-null (!), which is why the constructor and the Builder refuse a null
   * input; the selection must stay aligned with ValidateEmailAddress.$responseFields.
   */
  public static final String OPERATION_DEFINITION = "query ValidateEmailAddress($input: ValidateEmailAddressInput!) {\n"
      + "  validateEmailAddress(input: $input) {\n"
      + "    __typename\n"
      + "    valid\n"
      + "    validationFailureCode\n"
      + "  }\n"
      + "}";

  public static final String QUERY_DOCUMENT = OPERATION_DEFINITION;

  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "ValidateEmailAddress";
    }
  };

  private final ValidateEmailAddressQuery.Variables variables;

  /**
   * A null input throws before Variables is built, so every instance carries a non-null input.
   */
  public ValidateEmailAddressQuery(ValidateEmailAddressInput input) {
    Utils.checkNotNull(input, "input == null");
    variables = new ValidateEmailAddressQuery.Variables(input);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public ValidateEmailAddressQuery.Data wrapData(ValidateEmailAddressQuery.Data data) {
    return data;
  }

  @Override
  public ValidateEmailAddressQuery.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<ValidateEmailAddressQuery.Data> responseFieldMapper() {
    return new Data.Mapper();
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public Response<ValidateEmailAddressQuery.Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters)
      throws IOException {
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<ValidateEmailAddressQuery.Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  public static final class Builder {
    private ValidateEmailAddressInput input;

    Builder() {
    }

    public Builder input(ValidateEmailAddressInput input) {
      this.input = input;
      return this;
    }

    /**
     * The input setter may be called repeatedly and the last value is used; a Builder whose input
     * was never set fails here with "input == null".
     */
    public ValidateEmailAddressQuery build() {
      Utils.checkNotNull(input, "input == null");
      return new ValidateEmailAddressQuery(input);
    }
  }

  public static final class Variables extends Operation.Variables {
    private final ValidateEmailAddressInput input;

    /**
     * It is transient and exposed only as an unmodifiable view, so the single entry put in the
     * constructor is the whole variable map.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(ValidateEmailAddressInput input) {
      this.input = input;
      this.valueMap.put("input", input);
    }

    public ValidateEmailAddressInput input() {
      return input;
    }

    @Override
    public Map<String, Object> valueMap() {
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // The key "input" must match the $input variable name in OPERATION_DEFINITION; the input
          // type's own marshaller writes the fields inside that object.
          writer.writeObject("input", input.marshaller());
        }
      };
    }
  }

  public static class Data implements Operation.Data {
    /**
     * The arguments map binds the field's input argument to the operation variable named input, so
     * the value sent is the variable's, not a literal.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("validateEmailAddress", "validateEmailAddress", new UnmodifiableMapBuilder<String, Object>(1)
      .put("input", new UnmodifiableMapBuilder<String, Object>(2)
        .put("kind", "Variable")
        .put("variableName", "input")
        .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList())
    };

    final ValidateEmailAddress validateEmailAddress;

    public Data(ValidateEmailAddress validateEmailAddress) {
      this.validateEmailAddress = validateEmailAddress;
    }

    public ValidateEmailAddress validateEmailAddress() {
      return this.validateEmailAddress;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeObject($responseFields[0], validateEmailAddress != null ? validateEmailAddress.marshaller() : null);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      final ValidateEmailAddress.Mapper validateEmailAddressFieldMapper = new ValidateEmailAddress.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // The nested mapper runs only when the reply holds an object here. A null
        // validateEmailAddress yields a Data whose validateEmailAddress() returns null, so callers
        // must check it before reading valid.
        final ValidateEmailAddress validateEmailAddress = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<ValidateEmailAddress>() {
          @Override
          public ValidateEmailAddress read(ResponseReader reader) {
            return validateEmailAddressFieldMapper.map(reader);
          }
        });
        return new Data(validateEmailAddress);
      }
    }
  }

  public static class ValidateEmailAddress {
    /**
     * Only __typename is non-nullable; valid and validationFailureCode may both be null, and
     * marshaller and Mapper both rely on the 0 to 2 index order.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forBoolean("valid", "valid", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("validationFailureCode", "validationFailureCode", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    /**
     * A boxed Boolean, so three states reach the caller: true, false, or null when the server
     * sends no value. Unboxing a null into a boolean would throw.
     */
    final Boolean valid;

    final String validationFailureCode;

    /**
     * Only __typename is checked, so a reply with valid false and validationFailureCode null is
     * accepted as is; the flag and the code are not tied together here.
     */
    public ValidateEmailAddress(String __typename, Boolean valid, String validationFailureCode) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.valid = valid;
      this.validationFailureCode = validationFailureCode;
    }

    public String __typename() {
      return this.__typename;
    }

    public Boolean valid() {
      return this.valid;
    }

    public String validationFailureCode() {
      return this.validationFailureCode;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeBoolean($responseFields[1], valid);
          writer.writeString($responseFields[2], validationFailureCode);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<ValidateEmailAddress> {
      @Override
      public ValidateEmailAddress map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // readBoolean returns a boxed value, which keeps null distinct from false.
        final Boolean valid = reader.readBoolean($responseFields[1]);
        final String validationFailureCode = reader.readString($responseFields[2]);
        return new ValidateEmailAddress(__typename, valid, validationFailureCode);
      }
    }
  }
}
