/*
 * Redeems a link login token through a GraphQL mutation that sends one required input variable and
 * reads back a nullable payload holding the string fields accessToken, firebaseToken and
 * firstAnonymousUid. Callers build it with the constructor or the Builder, and the Apollo client
 * takes operationId, queryDocument and variables to send it, then calls parse to turn the JSON
 * reply into Data. Parsing goes through SimpleOperationResponseParser, which asks
 * responseFieldMapper for Data.Mapper. That mapper reads the single top-level field and hands its
 * object to RedeemLinkLoginToken.Mapper. Both marshaller methods walk the same $responseFields
 * arrays, in the same order, to write an object back out.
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
import com.valsavia.sense.type.RedeemLinkLoginTokenInput;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.BufferedSource;

/**
 * The RedeemLinkLoginToken mutation in Apollo Android 1.x codegen shape.
 * It selects only the fields the app reads.
 */
public final class RedeemLinkLoginTokenMutation implements Mutation<RedeemLinkLoginTokenMutation.Data, RedeemLinkLoginTokenMutation.Data, RedeemLinkLoginTokenMutation.Variables> {
  /**
   * Returned unchanged by operationId(); it is a constant of this operation and does not vary with
   * the variables.
   */
  public static final String OPERATION_ID = "378ceecda58ab5ca9c567d0dad4788d75271db3a779d7c11f0984c56a6ddb9ae";

  /**
   * The selection set here must name the same fields as RedeemLinkLoginToken.$responseFields, or
   * the mappers below will read fields the reply does not carry.
   */
  public static final String OPERATION_DEFINITION = "mutation RedeemLinkLoginToken($input: RedeemLinkLoginTokenInput!) {\n"
      + "  redeemLinkLoginToken(input: $input) {\n"
      + "    __typename\n"
      + "    accessToken\n"
      + "    firebaseToken\n"
      + "    firstAnonymousUid\n"
      + "  }\n"
      + "}";

  public static final String QUERY_DOCUMENT = OPERATION_DEFINITION;

  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "RedeemLinkLoginToken";
    }
  };

  private final RedeemLinkLoginTokenMutation.Variables variables;

  /**
   * Utils.checkNotNull throws a NullPointerException with the message "input == null" before any
   * Variables is built, so variables() never holds a null input.
   */
  public RedeemLinkLoginTokenMutation(RedeemLinkLoginTokenInput input) {
    Utils.checkNotNull(input, "input == null");
    variables = new RedeemLinkLoginTokenMutation.Variables(input);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  /**
   * Data is both the raw and the wrapped type here, so the mapped result passes through unchanged.
   */
  @Override
  public RedeemLinkLoginTokenMutation.Data wrapData(RedeemLinkLoginTokenMutation.Data data) {
    return data;
  }

  @Override
  public RedeemLinkLoginTokenMutation.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<RedeemLinkLoginTokenMutation.Data> responseFieldMapper() {
    return new Data.Mapper();
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  /**
   * SimpleOperationResponseParser reads the whole reply from source, maps the data object through
   * responseFieldMapper() and wraps the result in a Response.
   */
  @Override
  public Response<RedeemLinkLoginTokenMutation.Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters)
      throws IOException {
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  /**
   * Supplies ScalarTypeAdapters.DEFAULT; every field this operation reads is a plain string, so no
   * custom adapter is involved.
   */
  @Override
  public Response<RedeemLinkLoginTokenMutation.Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  /**
   * The input setter may be called any number of times and the last value wins; build() refuses a
   * null or never-set input.
   */
  public static final class Builder {
    private RedeemLinkLoginTokenInput input;

    Builder() {
    }

    public Builder input(RedeemLinkLoginTokenInput input) {
      this.input = input;
      return this;
    }

    public RedeemLinkLoginTokenMutation build() {
      Utils.checkNotNull(input, "input == null");
      return new RedeemLinkLoginTokenMutation(input);
    }
  }

  /**
   * Holds the one operation variable; valueMap and marshaller both expose it under the key
   * "input", matching $input in OPERATION_DEFINITION.
   */
  public static final class Variables extends Operation.Variables {
    private final RedeemLinkLoginTokenInput input;

    /**
     * It is filled once in the constructor and only ever handed out as an unmodifiable view, so
     * callers cannot add or remove variables.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(RedeemLinkLoginTokenInput input) {
      this.input = input;
      this.valueMap.put("input", input);
    }

    public RedeemLinkLoginTokenInput input() {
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
          // Writes the input object under the name "input" and lets the input type's own
          // marshaller write the fields inside it.
          writer.writeObject("input", input.marshaller());
        }
      };
    }
  }

  public static class Data implements Operation.Data {
    /**
     * A single nullable (true) object field. Its arguments map {input: {kind: Variable,
     * variableName: input}} binds the field's input argument to the operation variable named input
     * instead of a literal value.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("redeemLinkLoginToken", "redeemLinkLoginToken", new UnmodifiableMapBuilder<String, Object>(1)
      .put("input", new UnmodifiableMapBuilder<String, Object>(2)
        .put("kind", "Variable")
        .put("variableName", "input")
        .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList())
    };

    final RedeemLinkLoginToken redeemLinkLoginToken;

    public Data(RedeemLinkLoginToken redeemLinkLoginToken) {
      this.redeemLinkLoginToken = redeemLinkLoginToken;
    }

    public RedeemLinkLoginToken redeemLinkLoginToken() {
      return this.redeemLinkLoginToken;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // A null payload is written as a null object instead of calling marshaller() on it.
          writer.writeObject($responseFields[0], redeemLinkLoginToken != null ? redeemLinkLoginToken.marshaller() : null);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      final RedeemLinkLoginToken.Mapper redeemLinkLoginTokenFieldMapper = new RedeemLinkLoginToken.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // The ObjectReader runs only when the reply holds an object here; a null
        // redeemLinkLoginToken leaves the Data field null.
        final RedeemLinkLoginToken redeemLinkLoginToken = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<RedeemLinkLoginToken>() {
          @Override
          public RedeemLinkLoginToken read(ResponseReader reader) {
            return redeemLinkLoginTokenFieldMapper.map(reader);
          }
        });
        return new Data(redeemLinkLoginToken);
      }
    }
  }

  public static class RedeemLinkLoginToken {
    /**
     * marshaller and Mapper both index this array 0 to 3, so a field added here must take the same
     * position in both. Only __typename is non-nullable (false); the three token fields may be
     * null.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("accessToken", "accessToken", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("firebaseToken", "firebaseToken", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("firstAnonymousUid", "firstAnonymousUid", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String accessToken;

    final String firebaseToken;

    final String firstAnonymousUid;

    /**
     * A null __typename throws, but the other three are stored as given, null included, so callers
     * must check each token before using it.
     */
    public RedeemLinkLoginToken(String __typename, String accessToken, String firebaseToken, String firstAnonymousUid) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.accessToken = accessToken;
      this.firebaseToken = firebaseToken;
      this.firstAnonymousUid = firstAnonymousUid;
    }

    public String __typename() {
      return this.__typename;
    }

    public String accessToken() {
      return this.accessToken;
    }

    public String firebaseToken() {
      return this.firebaseToken;
    }

    public String firstAnonymousUid() {
      return this.firstAnonymousUid;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], accessToken);
          writer.writeString($responseFields[2], firebaseToken);
          writer.writeString($responseFields[3], firstAnonymousUid);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<RedeemLinkLoginToken> {
      @Override
      public RedeemLinkLoginToken map(ResponseReader reader) {
        // Reads the four fields in array order and passes them to the constructor, so a reply
        // without __typename fails at that point.
        final String __typename = reader.readString($responseFields[0]);
        final String accessToken = reader.readString($responseFields[1]);
        final String firebaseToken = reader.readString($responseFields[2]);
        final String firstAnonymousUid = reader.readString($responseFields[3]);
        return new RedeemLinkLoginToken(__typename, accessToken, firebaseToken, firstAnonymousUid);
      }
    }
  }
}
