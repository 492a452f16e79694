/*
 * Supplies ApolloQuery with a UserQuery that takes no input. Its variables type is therefore the
 * generic Operation.Variables, and the constructor needs nothing but the HTTP client.
 */
package com.valsavia.sense.apollo.queries

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.Query
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.UserQuery
import com.valsavia.sense.apollo.ApolloQuery

import okhttp3.OkHttpClient

class RefreshUser(httpClient: OkHttpClient = SenseApplication.apolloOkHttpClient) :
        ApolloQuery<UserQuery.Data, UserQuery.Data, Operation.Variables>(httpClient) {

    /**
     * A new query is built on every read.
     */
    override val request: Query<UserQuery.Data, UserQuery.Data, Operation.Variables> get() = getTheRequest()

    override val label: String get() = UserQuery.OPERATION_NAME.name()

    private fun getTheRequest(): Query<UserQuery.Data, UserQuery.Data, Operation.Variables> {
        return UserQuery.builder().build()
    }
}
