/*
 * Describes one GraphQL mutation, passwordLogin, which takes a single required input and returns
 * up to three strings beside __typename, and maps the reply into typed objects. A caller builds it
 * through the constructor or the Builder. The client sends the document, the identifier and
 * Variables. parse() hands the reply to the shared parser, which runs Data.Mapper and then
 * PasswordLogin.Mapper. The nested PasswordLogin has the same fields as the one in
 * CreateUserAndLoginMutation, but it is a separate class, so values of one cannot be passed where
 * the other is expected.
 */
package com.valsavia.sense;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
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
import com.valsavia.sense.type.PasswordLoginInput;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.BufferedSource;

/**
 * The PasswordLogin mutation in Apollo Android 1.x codegen shape.
 * It selects only the fields the app reads.
 */
public final class PasswordLoginMutation implements Mutation<PasswordLoginMutation.Data, PasswordLoginMutation.Data, PasswordLoginMutation.Variables> {
  /**
   * Returned unchanged by operationId(); nothing here derives it from OPERATION_DEFINITION, so
   * editing the document does not update it.
   */
  public static final String OPERATION_ID = "a8ad6c33a3aa78ccba5f9a3fef75eddbf47d3996fd88cb03701ad2b5e620e4d6";

  /**
   * The field name passwordLogin and the variable name input reappear as plain strings in
   * Data.$responseFields and Variables, so they must be renamed together.
   */
  public static final String OPERATION_DEFINITION = "mutation PasswordLogin($input: PasswordLoginInput!) {\n"
      + "  passwordLogin(input: $input) {\n"
      + "    __typename\n"
      + "    firebaseToken\n"
      + "    accessToken\n"
      + "    firstAnonymousUid\n"
      + "  }\n"
      + "}";

  /**
   * The definition uses no fragments, so the document sent is the definition itself.
   */
  public static final String QUERY_DOCUMENT = OPERATION_DEFINITION;

  /**
   * One shared stateless instance whose name matches the operation name in OPERATION_DEFINITION.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "PasswordLogin";
    }
  };

  /**
   * Set once and never null, since the constructor rejects a null input first.
   */
  private final PasswordLoginMutation.Variables variables;

  /**
   * Fails on a null input before Variables is built, so every instance carries an input.
   */
  public PasswordLoginMutation(PasswordLoginInput input) {
    Utils.checkNotNull(input, "input == null");
    variables = new PasswordLoginMutation.Variables(input);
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
  public PasswordLoginMutation.Data wrapData(PasswordLoginMutation.Data data) {
    return data;
  }

  @Override
  public PasswordLoginMutation.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<PasswordLoginMutation.Data> responseFieldMapper() {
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
  public Response<PasswordLoginMutation.Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters)
      throws IOException {
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<PasswordLoginMutation.Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  /**
   * The setter may be called repeatedly, and only the last input counts. build() fails when input
   * is unset or null, with the same message as the constructor.
   */
  public static final class Builder {
    private PasswordLoginInput input;

    Builder() {
    }

    public Builder input(PasswordLoginInput input) {
      this.input = input;
      return this;
    }

    public PasswordLoginMutation build() {
      Utils.checkNotNull(input, "input == null");
      return new PasswordLoginMutation(input);
    }
  }

  /**
   * Holds the input as a typed field for marshaller() and in valueMap under the key input,
   * matching $input in the document.
   */
  public static final class Variables extends Operation.Variables {
    private final PasswordLoginInput input;

    /**
     * Transient, so Java serialization skips it; LinkedHashMap keeps insertion order.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(PasswordLoginInput input) {
      this.input = input;
      this.valueMap.put("input", input);
    }

    public PasswordLoginInput input() {
      return input;
    }

    @Override
    public Map<String, Object> valueMap() {
      // Read-only view; valueMap is not changed after construction.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // Writes the input object under the name input; the constructor's null check ensures
          // input.marshaller() has a target.
          writer.writeObject("input", input.marshaller());
        }
      };
    }
  }

  public static class Data implements Operation.Data {
    /**
     * The single entry binds the argument input to the variable named input and has optional set
     * to true, so passwordLogin may come back null.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("passwordLogin", "passwordLogin", new UnmodifiableMapBuilder<String, Object>(1)
      .put("input", new UnmodifiableMapBuilder<String, Object>(2)
        .put("kind", "Variable")
        .put("variableName", "input")
        .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList())
    };

    final PasswordLogin passwordLogin;

    /**
     * Accepts a null passwordLogin, which is what a reply with passwordLogin: null maps to.
     */
    public Data(PasswordLogin passwordLogin) {
      this.passwordLogin = passwordLogin;
    }

    public PasswordLogin passwordLogin() {
      return this.passwordLogin;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // A null passwordLogin is written as a null object rather than calling marshaller() on
          // it.
          writer.writeObject($responseFields[0], passwordLogin != null ? passwordLogin.marshaller() : null);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * Created once per Data.Mapper and reused for each nested read.
       */
      final PasswordLogin.Mapper passwordLoginFieldMapper = new PasswordLogin.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // Reads entry 0; the ObjectReader passes the nested reader to PasswordLogin.Mapper to
        // build the object.
        final PasswordLogin passwordLogin = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<PasswordLogin>() {
          @Override
          public PasswordLogin read(ResponseReader reader) {
            return passwordLoginFieldMapper.map(reader);
          }
        });
        return new Data(passwordLogin);
      }
    }
  }

  public static class PasswordLogin {
    /**
     * __typename has optional set to false; firebaseToken, accessToken and firstAnonymousUid are
     * optional. The Mapper and marshaller use indexes 0 to 3 in this order.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("firebaseToken", "firebaseToken", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("accessToken", "accessToken", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("firstAnonymousUid", "firstAnonymousUid", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String firebaseToken;

    final String accessToken;

    final String firstAnonymousUid;

    /**
     * Only __typename is checked. For a reply like {__typename: "X", firebaseToken: null,
     * accessToken: "a", firstAnonymousUid: null}, construction succeeds and firebaseToken() and
     * firstAnonymousUid() return null, so callers must check each string.
     */
    public PasswordLogin(String __typename, String firebaseToken, String accessToken, String firstAnonymousUid) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.firebaseToken = firebaseToken;
      this.accessToken = accessToken;
      this.firstAnonymousUid = firstAnonymousUid;
    }

    public String __typename() {
      return this.__typename;
    }

    public String firebaseToken() {
      return this.firebaseToken;
    }

    public String accessToken() {
      return this.accessToken;
    }

    public String firstAnonymousUid() {
      return this.firstAnonymousUid;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Writes in the same index order the Mapper reads, so a written object reads back field
          // for field.
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], firebaseToken);
          writer.writeString($responseFields[2], accessToken);
          writer.writeString($responseFields[3], firstAnonymousUid);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<PasswordLogin> {
      @Override
      public PasswordLogin map(ResponseReader reader) {
        // Each read uses the entry at the same index that marshaller() writes with; a null
        // __typename fails only at construction, after all four reads.
        final String __typename = reader.readString($responseFields[0]);
        final String firebaseToken = reader.readString($responseFields[1]);
        final String accessToken = reader.readString($responseFields[2]);
        final String firstAnonymousUid = reader.readString($responseFields[3]);
        return new PasswordLogin(__typename, firebaseToken, accessToken, firstAnonymousUid);
      }
    }
  }
}
