/*
 * Builds the GraphQL FirebaseTokenQuery from an anonymous UID token and a top-level schema key,
 * and hands the chosen OkHttpClient to ApolloQuery. Both values are fixed at construction and
 * default to the application's stored token and "daylight_1"; label returns the generated
 * operation name.
 */
package com.valsavia.sense.apollo.queries

import com.apollographql.apollo.api.Query
import com.valsavia.sense.FirebaseTokenQuery
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.apollo.ApolloQuery
import com.valsavia.sense.type.FirebaseTokenInput

import okhttp3.OkHttpClient

class FirebaseToken(httpClient: OkHttpClient = SenseApplication.apolloOkHttpClient,
                    private val anonymousUidToken: String = SenseApplication.firebaseToken, //anonymous Firebase token
                    private val schemaKey: String = "daylight_1") :
    ApolloQuery<FirebaseTokenQuery.Data, FirebaseTokenQuery.Data, FirebaseTokenQuery.Variables>(httpClient) {

    /**
     * This is a getter, not a stored value, so every read builds a fresh query object.
     */
    override val request: Query<FirebaseTokenQuery.Data, FirebaseTokenQuery.Data, FirebaseTokenQuery.Variables>
            get() = getTheRequest()

    override val label: String get() = FirebaseTokenQuery.OPERATION_NAME.name()

    private fun getTheRequest(): Query<FirebaseTokenQuery.Data, FirebaseTokenQuery.Data, FirebaseTokenQuery.Variables> {
        val input = FirebaseTokenInput.builder().anonymousUidToken(anonymousUidToken).topLevelSchemaKey(schemaKey).build()
        return FirebaseTokenQuery.builder().input(input).build()
    }
}
