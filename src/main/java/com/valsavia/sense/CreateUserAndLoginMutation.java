/*
 * Sends one mutation that carries two root fields, createUser and passwordLogin, each bound to its
 * own input variable, and maps the reply into typed objects. The constructor or the Builder must
 * receive both inputs. Variables stores them under the names used in the document and marshals
 * them in the same order. On reply, parse() hands the stream to the shared parser, which runs
 * Data.Mapper. That mapper reads createUser first and passwordLogin second, each through its own
 * nested Mapper. Each nested type keeps a static $responseFields array whose indexes tie the reads
 * in its Mapper to the writes in its marshaller.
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
import com.valsavia.sense.type.CreateUserInput;
import com.valsavia.sense.type.PasswordLoginInput;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.BufferedSource;

/**
 * The CreateUserAndLogin mutation in Apollo Android 1.x codegen shape.
 * It selects only the fields the app reads.
 */
public final class CreateUserAndLoginMutation implements Mutation<CreateUserAndLoginMutation.Data, CreateUserAndLoginMutation.Data, CreateUserAndLoginMutation.Variables> {
  /**
   * Returned unchanged by operationId(); nothing here derives it from OPERATION_DEFINITION, so
   * editing the document does not update it.
   */
  public static final String OPERATION_ID = "1466c05d34f0328f41de4172fb0a5a5b5f985714c4688e930c377a031121dd5c";

  /**
   * GraphQL runs the root fields of a mutation one after another in document order, so createUser
   * is resolved before passwordLogin. createUser selects only __typename, while passwordLogin
   * selects __typename and three strings.
   */
  public static final String OPERATION_DEFINITION = "mutation CreateUserAndLogin($createUserInput: CreateUserInput!, $passwordLoginInput: PasswordLoginInput!) {\n"
      + "  createUser(input: $createUserInput) {\n"
      + "    __typename\n"
      + "  }\n"
      + "  passwordLogin(input: $passwordLoginInput) {\n"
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
      return "CreateUserAndLogin";
    }
  };

  /**
   * Set once and never null, since the constructor checks both inputs before creating it.
   */
  private final CreateUserAndLoginMutation.Variables variables;

  /**
   * Checks createUserInput first. If both arguments are null, the failure names createUserInput
   * and passwordLoginInput is never examined.
   */
  public CreateUserAndLoginMutation(CreateUserInput createUserInput, PasswordLoginInput passwordLoginInput) {
    Utils.checkNotNull(createUserInput, "createUserInput == null");
    Utils.checkNotNull(passwordLoginInput, "passwordLoginInput == null");
    variables = new CreateUserAndLoginMutation.Variables(createUserInput, passwordLoginInput);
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
  public CreateUserAndLoginMutation.Data wrapData(CreateUserAndLoginMutation.Data data) {
    return data;
  }

  @Override
  public CreateUserAndLoginMutation.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<CreateUserAndLoginMutation.Data> responseFieldMapper() {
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
  public Response<CreateUserAndLoginMutation.Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters)
      throws IOException {
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<CreateUserAndLoginMutation.Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  /**
   * Either setter may be called in any order and more than once. build() checks createUserInput
   * before passwordLoginInput, the same order as the constructor.
   */
  public static final class Builder {
    private CreateUserInput createUserInput;

    private PasswordLoginInput passwordLoginInput;

    Builder() {
    }

    public Builder createUserInput(CreateUserInput createUserInput) {
      this.createUserInput = createUserInput;
      return this;
    }

    public Builder passwordLoginInput(PasswordLoginInput passwordLoginInput) {
      this.passwordLoginInput = passwordLoginInput;
      return this;
    }

    public CreateUserAndLoginMutation build() {
      Utils.checkNotNull(createUserInput, "createUserInput == null");
      Utils.checkNotNull(passwordLoginInput, "passwordLoginInput == null");
      return new CreateUserAndLoginMutation(createUserInput, passwordLoginInput);
    }
  }

  /**
   * Holds both inputs as typed fields and in valueMap under the keys createUserInput and
   * passwordLoginInput, the same names as the variables declared in the document.
   */
  public static final class Variables extends Operation.Variables {
    private final CreateUserInput createUserInput;

    private final PasswordLoginInput passwordLoginInput;

    /**
     * Transient, so Java serialization skips it. Insertion order keeps createUserInput ahead of
     * passwordLoginInput when the map is iterated.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(CreateUserInput createUserInput, PasswordLoginInput passwordLoginInput) {
      this.createUserInput = createUserInput;
      this.passwordLoginInput = passwordLoginInput;
      this.valueMap.put("createUserInput", createUserInput);
      this.valueMap.put("passwordLoginInput", passwordLoginInput);
    }

    public CreateUserInput createUserInput() {
      return createUserInput;
    }

    public PasswordLoginInput passwordLoginInput() {
      return passwordLoginInput;
    }

    @Override
    public Map<String, Object> valueMap() {
      // Read-only view; no variables are added after construction.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // Writes both inputs in declaration order. Neither is null, because the constructor
          // rejected nulls before they were stored.
          writer.writeObject("createUserInput", createUserInput.marshaller());
          writer.writeObject("passwordLoginInput", passwordLoginInput.marshaller());
        }
      };
    }
  }

  public static class Data implements Operation.Data {
    /**
     * Index 0 is createUser, bound to variable createUserInput; index 1 is passwordLogin, bound to
     * passwordLoginInput. Both have optional set to true, so either may be null in a reply.
     * Swapping these entries without changing the Mapper and marshaller would feed each field to
     * the wrong nested mapper.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("createUser", "createUser", new UnmodifiableMapBuilder<String, Object>(1)
      .put("input", new UnmodifiableMapBuilder<String, Object>(2)
        .put("kind", "Variable")
        .put("variableName", "createUserInput")
        .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("passwordLogin", "passwordLogin", new UnmodifiableMapBuilder<String, Object>(1)
      .put("input", new UnmodifiableMapBuilder<String, Object>(2)
        .put("kind", "Variable")
        .put("variableName", "passwordLoginInput")
        .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList())
    };

    final CreateUser createUser;

    final PasswordLogin passwordLogin;

    /**
     * Accepts null for either field. For example, a reply with a createUser object and
     * passwordLogin: null yields a Data whose createUser() is set and whose passwordLogin()
     * returns null.
     */
    public Data(CreateUser createUser, PasswordLogin passwordLogin) {
      this.createUser = createUser;
      this.passwordLogin = passwordLogin;
    }

    public CreateUser createUser() {
      return this.createUser;
    }

    public PasswordLogin passwordLogin() {
      return this.passwordLogin;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Each nested object is written through its own marshaller only when present; a null one
          // is written as a null object.
          writer.writeObject($responseFields[0], createUser != null ? createUser.marshaller() : null);
          writer.writeObject($responseFields[1], passwordLogin != null ? passwordLogin.marshaller() : null);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * Both nested mappers are created once per Data.Mapper and reused for each read.
       */
      final CreateUser.Mapper createUserFieldMapper = new CreateUser.Mapper();

      final PasswordLogin.Mapper passwordLoginFieldMapper = new PasswordLogin.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // Reads createUser before passwordLogin, in the same index order as $responseFields and
        // the marshaller.
        final CreateUser createUser = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<CreateUser>() {
          @Override
          public CreateUser read(ResponseReader reader) {
            return createUserFieldMapper.map(reader);
          }
        });
        final PasswordLogin passwordLogin = reader.readObject($responseFields[1], new ResponseReader.ObjectReader<PasswordLogin>() {
          @Override
          public PasswordLogin read(ResponseReader reader) {
            return passwordLoginFieldMapper.map(reader);
          }
        });
        return new Data(createUser, passwordLogin);
      }
    }
  }

  public static class CreateUser {
    /**
     * Only __typename is selected, so a CreateUser records just that the field resolved to an
     * object and carries no other data.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    /**
     * __typename is required, and a null from the reader makes construction fail.
     */
    public CreateUser(String __typename) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<CreateUser> {
      @Override
      public CreateUser map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        return new CreateUser(__typename);
      }
    }
  }

  public static class PasswordLogin {
    /**
     * __typename has optional set to false; firebaseToken, accessToken and firstAnonymousUid are
     * optional and may each be null. The Mapper and marshaller use indexes 0 to 3 in this order.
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
     * Only __typename is checked. The three strings are stored as given, null included, so callers
     * must check each one before use.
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
          // Writes in the same index order the Mapper reads, so a written object can be read back
          // field for field.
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
        // Each read uses the entry at the same index that marshaller() writes with.
        final String __typename = reader.readString($responseFields[0]);
        final String firebaseToken = reader.readString($responseFields[1]);
        final String accessToken = reader.readString($responseFields[2]);
        final String firstAnonymousUid = reader.readString($responseFields[3]);
        return new PasswordLogin(__typename, firebaseToken, accessToken, firstAnonymousUid);
      }
    }
  }
}
