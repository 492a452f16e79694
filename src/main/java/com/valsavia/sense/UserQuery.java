/*
 * Fetches a user object through a GraphQL query that takes no variables, reading its id,
 * firstName, emailAddress and the string list hasPremiumAccessTo. The client sends queryDocument
 * with Operation.EMPTY_VARIABLES. parse then hands the JSON reply to
 * SimpleOperationResponseParser, which uses Data.Mapper for the top-level user object and
 * User.Mapper for its five fields. The id field is a custom scalar, so its value goes through the
 * ScalarTypeAdapters passed to parse. The marshaller methods on Data and User write the same
 * fields back, in the same order the mappers read them.
 */
package com.valsavia.sense;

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
import com.apollographql.apollo.api.internal.Utils;
import com.apollographql.apollo.response.ScalarTypeAdapters;
import com.valsavia.sense.type.CustomType;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okio.BufferedSource;

/**
 * The User query in Apollo Android 1.x codegen shape.
 * It selects only the fields the app reads.
 */
public final class UserQuery implements Query<UserQuery.Data, UserQuery.Data, Operation.Variables> {
  public static final String OPERATION_ID = "474de0be13a9776777809737f4f062a43831036427589299ed3aa992a54d2455";

  /**
   * The selection must match User.$responseFields name for name; a field dropped here but kept
   * there makes parsing fail for the non-nullable fields.
   */
  public static final String OPERATION_DEFINITION = "query User {\n"
      + "  user {\n"
      + "    __typename\n"
      + "    id\n"
      + "    firstName\n"
      + "    emailAddress\n"
      + "    hasPremiumAccessTo\n"
      + "  }\n"
      + "}";

  public static final String QUERY_DOCUMENT = OPERATION_DEFINITION;

  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "User";
    }
  };

  private final Operation.Variables variables;

  /**
   * With no variables, the shared empty set is used, so every instance sends an identical request.
   */
  public UserQuery() {
    this.variables = Operation.EMPTY_VARIABLES;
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
  public UserQuery.Data wrapData(UserQuery.Data data) {
    return data;
  }

  @Override
  public Operation.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<UserQuery.Data> responseFieldMapper() {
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
  public Response<UserQuery.Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters)
      throws IOException {
    // The adapters given here convert the ID custom scalar read for User.id; the one-argument
    // overload below passes ScalarTypeAdapters.DEFAULT.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<UserQuery.Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  public static final class Builder {
    Builder() {
    }

    public UserQuery build() {
      return new UserQuery();
    }
  }

  public static class Data implements Operation.Data {
    /**
     * The user field is nullable (true), so a reply with user null maps to a Data whose user()
     * returns null.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("user", "user", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final User user;

    public Data(User user) {
      this.user = user;
    }

    public User user() {
      return this.user;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Writes null for a null user instead of calling its marshaller.
          writer.writeObject($responseFields[0], user != null ? user.marshaller() : null);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      final User.Mapper userFieldMapper = new User.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        final User user = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<User>() {
          @Override
          public User read(ResponseReader reader) {
            return userFieldMapper.map(reader);
          }
        });
        return new Data(user);
      }
    }
  }

  public static class User {
    /**
     * marshaller and Mapper share this index order. Entries 0 to 3 are non-nullable (false), and
     * only hasPremiumAccessTo may be null. id uses forCustomType with CustomType.ID, so it is read
     * through a scalar adapter rather than as a plain string.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("id", "id", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("firstName", "firstName", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("emailAddress", "emailAddress", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("hasPremiumAccessTo", "hasPremiumAccessTo", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String id;

    final String firstName;

    final String emailAddress;

    final List<String> hasPremiumAccessTo;

    /**
     * Each of the first four fields throws a NullPointerException naming itself when null. The
     * list is kept as given, so a null list and an empty list stay distinct.
     */
    public User(String __typename, String id, String firstName, String emailAddress, List<String> hasPremiumAccessTo) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.id = Utils.checkNotNull(id, "id == null");
      this.firstName = Utils.checkNotNull(firstName, "firstName == null");
      this.emailAddress = Utils.checkNotNull(emailAddress, "emailAddress == null");
      this.hasPremiumAccessTo = hasPremiumAccessTo;
    }

    public String __typename() {
      return this.__typename;
    }

    public String id() {
      return this.id;
    }

    public String firstName() {
      return this.firstName;
    }

    public String emailAddress() {
      return this.emailAddress;
    }

    public List<String> hasPremiumAccessTo() {
      return this.hasPremiumAccessTo;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // The cast is needed because writeCustom takes a CustomTypeField, and forCustomType
          // produced entry 1 as one.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
          writer.writeString($responseFields[2], firstName);
          writer.writeString($responseFields[3], emailAddress);
          // Writes each string in list order; for ["a", "b"] the list writer emits two string
          // items, a and then b.
          writer.writeList($responseFields[4], hasPremiumAccessTo, new ResponseWriter.ListWriter<String>() {
            @Override
            public void write(List<String> items, ResponseWriter.ListItemWriter listItemWriter) {
              for (String item : items) {
                listItemWriter.writeString(item);
              }
            }
          });
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<User> {
      @Override
      public User map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // Uses the same cast as the marshaller; the value comes back already converted by the
        // adapter for CustomType.ID.
        final String id = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String firstName = reader.readString($responseFields[2]);
        final String emailAddress = reader.readString($responseFields[3]);
        // The ListReader is called once per element, so a reply of ["a", "b"] gives a two-item
        // List<String> in the same order.
        final List<String> hasPremiumAccessTo = reader.readList($responseFields[4], new ResponseReader.ListReader<String>() {
          @Override
          public String read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readString();
          }
        });
        return new User(__typename, id, firstName, emailAddress, hasPremiumAccessTo);
      }
    }
  }
}
