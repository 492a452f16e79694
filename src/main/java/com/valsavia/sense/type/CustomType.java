package com.valsavia.sense.type;

import com.apollographql.apollo.api.ScalarType;

/**
 * The GraphQL type corresponds to the supported custom types in the scalar schema.
 */
public enum CustomType implements ScalarType {
  ID {
    @Override
    public String typeName() {
      return "ID";
    }

    @Override
    public Class javaType() {
      return String.class;
    }
  }
}
