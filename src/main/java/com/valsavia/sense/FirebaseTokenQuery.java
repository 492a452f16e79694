/*
 * Describes one GraphQL query, firebaseToken, which takes a single required input and returns a
 * token and a firstAnonymousUid, and maps the reply into typed objects. A caller builds it through
 * the constructor or the Builder. The client sends the document, the identifier and Variables.
 * parse() hands the reply to the shared parser, which runs Data.Mapper and then
 * FirebaseToken.Mapper. Unlike the login mutations shown alongside it, every selected string in
 * FirebaseToken is required, so a null in the reply makes mapping fail instead of producing null
 * fields.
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
import com.valsavia.sense.type.FirebaseTokenInput;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.BufferedSource;

/**
 * The FirebaseToken query in Apollo Android 1.x codegen shape.
 * It selects only the fields the app reads.
 */
public final class FirebaseTokenQuery implements Query<FirebaseTokenQuery.Data, FirebaseTokenQuery.Data, FirebaseTokenQuery.Variables> {
  /**
   * Returned unchanged by operationId(); nothing here derives it from OPERATION_DEFINITION, so
   * editing the document does not update it.
   */
  public static final String OPERATION_ID = "2230faaeee7b85c22b31467484a99dcff78f8a540512bfebe96f2ce12c51697e";

  /**
   * A query rather than a mutation, which is why the class implements Query. The selection asks
   * for __typename, token and firstAnonymousUid under firebaseToken.
   */
  public static final String OPERATION_DEFINITION = "query FirebaseToken($input: FirebaseTokenInput!) {\n"
      + "  firebaseToken(input: $input) {\n"
      + "    __typename\n"
      + "    token\n"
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
      return "FirebaseToken";
    }
  };

  /**
   * Set once and never null, since the constructor rejects a null input first.
   */
  private final FirebaseTokenQuery.Variables variables;

  /**
   * Fails on a null input before Variables is built, so marshaller() always has an input to call
   * into.
   */
  public FirebaseTokenQuery(FirebaseTokenInput input) {
    Utils.checkNotNull(input, "input == null");
    variables = new FirebaseTokenQuery.Variables(input);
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
  public FirebaseTokenQuery.Data wrapData(FirebaseTokenQuery.Data data) {
    return data;
  }

  @Override
  public FirebaseTokenQuery.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<FirebaseTokenQuery.Data> responseFieldMapper() {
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
  public Response<FirebaseTokenQuery.Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters)
      throws IOException {
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<FirebaseTokenQuery.Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  /**
   * The setter may be called repeatedly, and only the last input counts. build() fails when input
   * is unset or null.
   */
  public static final class Builder {
    private FirebaseTokenInput input;

    Builder() {
    }

    public Builder input(FirebaseTokenInput input) {
      this.input = input;
      return this;
    }

    public FirebaseTokenQuery build() {
      Utils.checkNotNull(input, "input == null");
      return new FirebaseTokenQuery(input);
    }
  }

  /**
   * Holds the input as a typed field for marshaller() and in valueMap under the key input,
   * matching $input in the document.
   */
  public static final class Variables extends Operation.Variables {
    private final FirebaseTokenInput input;

    /**
     * Transient, so Java serialization skips it; LinkedHashMap keeps insertion order.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(FirebaseTokenInput input) {
      this.input = input;
      this.valueMap.put("input", input);
    }

    public FirebaseTokenInput input() {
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
          // Writes the input object under the name input; the constructor's null check ensures the
          // call to input.marshaller() has a target.
          writer.writeObject("input", input.marshaller());
        }
      };
    }
  }

  public static class Data implements Operation.Data {
    /**
     * The single entry binds the argument input to the variable named input and has optional set
     * to true, so the whole firebaseToken object may be null even though its inner fields are
     * required.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("firebaseToken", "firebaseToken", new UnmodifiableMapBuilder<String, Object>(1)
      .put("input", new UnmodifiableMapBuilder<String, Object>(2)
        .put("kind", "Variable")
        .put("variableName", "input")
        .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList())
    };

    final FirebaseToken firebaseToken;

    public Data(FirebaseToken firebaseToken) {
      // A null firebaseToken is accepted here because the root field is optional.
      this.firebaseToken = firebaseToken;
    }

    public FirebaseToken firebaseToken() {
      return this.firebaseToken;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // A null firebaseToken is written as a null object rather than calling marshaller() on
          // it.
          writer.writeObject($responseFields[0], firebaseToken != null ? firebaseToken.marshaller() : null);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * Created once per Data.Mapper and reused for each nested read.
       */
      final FirebaseToken.Mapper firebaseTokenFieldMapper = new FirebaseToken.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // Reads entry 0; the ObjectReader passes the nested reader to FirebaseToken.Mapper.
        final FirebaseToken firebaseToken = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<FirebaseToken>() {
          @Override
          public FirebaseToken read(ResponseReader reader) {
            return firebaseTokenFieldMapper.map(reader);
          }
        });
        return new Data(firebaseToken);
      }
    }
  }

  public static class FirebaseToken {
    /**
     * All three entries have optional set to false. The Mapper reads them as index 0, 1 and 2, in
     * the same order as the marshaller writes them.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("token", "token", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("firstAnonymousUid", "firstAnonymousUid", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String token;

    final String firstAnonymousUid;

    /**
     * Rejects null in any of the three fields, checked in declaration order. For a reply with a
     * valid __typename and token: null, the first check passes and construction fails on token,
     * naming it in the message.
     */
    public FirebaseToken(String __typename, String token, String firstAnonymousUid) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.token = Utils.checkNotNull(token, "token == null");
      this.firstAnonymousUid = Utils.checkNotNull(firstAnonymousUid, "firstAnonymousUid == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public String token() {
      return this.token;
    }

    public String firstAnonymousUid() {
      return this.firstAnonymousUid;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Writes in the same index order the Mapper reads.
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], token);
          writer.writeString($responseFields[2], firstAnonymousUid);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<FirebaseToken> {
      @Override
      public FirebaseToken map(ResponseReader reader) {
        // Reads all three strings before construction, so the null checks in the constructor are
        // what catch a missing value.
        final String __typename = reader.readString($responseFields[0]);
        final String token = reader.readString($responseFields[1]);
        final String firstAnonymousUid = reader.readString($responseFields[2]);
        return new FirebaseToken(__typename, token, firstAnonymousUid);
      }
    }
  }
}
