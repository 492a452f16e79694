/*
 * Describes one GraphQL mutation, createLinkLogin, which takes a single required input and returns
 * an object with a success flag, and maps the JSON reply into typed objects. A caller builds the
 * operation through the constructor or the Builder. The client sends it using the document text,
 * the identifier and Variables.marshaller(). On reply, parse() hands the stream to the shared
 * parser, which runs Data.Mapper and then CreateLinkLogin.Mapper. Reads and writes both walk the
 * static $responseFields arrays by index, so entry order there must match the order used in each
 * Mapper and marshaller.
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
import com.valsavia.sense.type.CreateLinkLoginInput;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.BufferedSource;

/**
 * The CreateLinkLogin mutation in Apollo Android 1.x codegen shape.
 * It selects only the fields the app reads.
 */
public final class CreateLinkLoginMutation implements Mutation<CreateLinkLoginMutation.Data, CreateLinkLoginMutation.Data, CreateLinkLoginMutation.Variables> {
  /**
   * Returned unchanged by operationId(); nothing here derives it from OPERATION_DEFINITION, so
   * editing the document does not update it.
   */
  public static final String OPERATION_ID = "25f5b49bb53d707eeb1b1f29a6cff8eaf8a91d9515f078be1575c20a99039074";

  /**
   * The field name createLinkLogin and the variable name input appear again as plain strings in
   * Data.$responseFields and in Variables, so renaming one place alone breaks the round trip.
   */
  public static final String OPERATION_DEFINITION = "mutation CreateLinkLogin($input: CreateLinkLoginInput!) {\n"
      + "  createLinkLogin(input: $input) {\n"
      + "    __typename\n"
      + "    success\n"
      + "  }\n"
      + "}";

  /**
   * The definition uses no fragments, so the document sent is the definition itself.
   */
  public static final String QUERY_DOCUMENT = OPERATION_DEFINITION;

  /**
   * One shared stateless instance; the name it returns matches the operation name written in
   * OPERATION_DEFINITION.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "CreateLinkLogin";
    }
  };

  /**
   * Set once and returned as is by variables(); it is never null because the constructor rejects a
   * null input before building it.
   */
  private final CreateLinkLoginMutation.Variables variables;

  /**
   * Fails on a null input before any Variables exists, so every instance carries an input that
   * marshaller() can call into.
   */
  public CreateLinkLoginMutation(CreateLinkLoginInput input) {
    Utils.checkNotNull(input, "input == null");
    variables = new CreateLinkLoginMutation.Variables(input);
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
  public CreateLinkLoginMutation.Data wrapData(CreateLinkLoginMutation.Data data) {
    return data;
  }

  @Override
  public CreateLinkLoginMutation.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<CreateLinkLoginMutation.Data> responseFieldMapper() {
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
  public Response<CreateLinkLoginMutation.Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters)
      throws IOException {
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<CreateLinkLoginMutation.Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  /**
   * Setters may be called any number of times, and only the last input counts. build() fails if
   * input was never set or was set to null.
   */
  public static final class Builder {
    private CreateLinkLoginInput input;

    Builder() {
    }

    public Builder input(CreateLinkLoginInput input) {
      this.input = input;
      return this;
    }

    public CreateLinkLoginMutation build() {
      Utils.checkNotNull(input, "input == null");
      return new CreateLinkLoginMutation(input);
    }
  }

  /**
   * Holds the input twice: as a typed field for marshaller(), and in valueMap under the key input,
   * the same name as $input in the document.
   */
  public static final class Variables extends Operation.Variables {
    private final CreateLinkLoginInput input;

    /**
     * Marked transient, so Java serialization skips it; LinkedHashMap keeps the variables in
     * insertion order.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(CreateLinkLoginInput input) {
      this.input = input;
      this.valueMap.put("input", input);
    }

    public CreateLinkLoginInput input() {
      return input;
    }

    @Override
    public Map<String, Object> valueMap() {
      // Returns a read-only view, so callers cannot add or remove variables; the backing map is
      // not changed after construction.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // Writes the input object under the name input, matching $input; the constructor's null
          // check ensures input.marshaller() has an object to call.
          writer.writeObject("input", input.marshaller());
        }
      };
    }
  }

  public static class Data implements Operation.Data {
    /**
     * The single entry describes the root field: response and field name createLinkLogin, one
     * argument input bound to the variable named input, and optional set to true, so the field may
     * come back null.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("createLinkLogin", "createLinkLogin", new UnmodifiableMapBuilder<String, Object>(1)
      .put("input", new UnmodifiableMapBuilder<String, Object>(2)
        .put("kind", "Variable")
        .put("variableName", "input")
        .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList())
    };

    final CreateLinkLogin createLinkLogin;

    public Data(CreateLinkLogin createLinkLogin) {
      this.createLinkLogin = createLinkLogin;
    }

    public CreateLinkLogin createLinkLogin() {
      return this.createLinkLogin;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // A null createLinkLogin is written as a null object rather than calling marshaller() on
          // it.
          writer.writeObject($responseFields[0], createLinkLogin != null ? createLinkLogin.marshaller() : null);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * Created once per Data.Mapper and reused for every nested read it performs.
       */
      final CreateLinkLogin.Mapper createLinkLoginFieldMapper = new CreateLinkLogin.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // Reads entry 0 of $responseFields; the ObjectReader passes the nested reader to
        // CreateLinkLogin.Mapper to build the object.
        final CreateLinkLogin createLinkLogin = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<CreateLinkLogin>() {
          @Override
          public CreateLinkLogin read(ResponseReader reader) {
            return createLinkLoginFieldMapper.map(reader);
          }
        });
        // createLinkLogin may be null here, which Data accepts since the field is optional.
        return new Data(createLinkLogin);
      }
    }
  }

  public static class CreateLinkLogin {
    /**
     * __typename has optional set to false and success has optional set to true; the Mapper and
     * marshaller address them as index 0 and index 1 in this order.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forBoolean("success", "success", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final Boolean success;

    /**
     * Rejects a null __typename but keeps a null success. For a reply like {__typename: "X",
     * success: null}, success() returns null, so callers must check it before unboxing to boolean.
     */
    public CreateLinkLogin(String __typename, Boolean success) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.success = success;
    }

    public String __typename() {
      return this.__typename;
    }

    public Boolean success() {
      return this.success;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeBoolean($responseFields[1], success);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<CreateLinkLogin> {
      @Override
      public CreateLinkLogin map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final Boolean success = reader.readBoolean($responseFields[1]);
        return new CreateLinkLogin(__typename, success);
      }
    }
  }
}
