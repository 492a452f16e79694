/*
 * Runs a GraphQL query through the ApolloClient that ApolloRequest sets up, and returns the
 * response as an RxJava 2 Observable. Subclasses supply only the typed query.
 */
package com.valsavia.sense.apollo

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.rx2.Rx2Apollo
import io.reactivex.Observable
import okhttp3.OkHttpClient

abstract class ApolloQuery<D : Operation.Data, T, V : Operation.Variables>(httpClient: OkHttpClient) :
    ApolloRequest<D, T, V>(httpClient) {

    abstract override val request: Query<D, T, V>

    /**
     * Reads request on each call and wraps client.query of that operation in an Observable.
     */
    fun sendRequest(): Observable<Response<T>> =
        Rx2Apollo.from(client.query(request))

}
