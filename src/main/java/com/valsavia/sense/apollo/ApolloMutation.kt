/*
 * Runs a GraphQL mutation through the ApolloClient that ApolloRequest sets up, and returns the
 * response as an RxJava 2 Observable. Subclasses supply only the typed mutation.
 */
package com.valsavia.sense.apollo

import com.apollographql.apollo.api.Mutation
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.rx2.Rx2Apollo
import io.reactivex.Observable
import okhttp3.OkHttpClient

abstract class ApolloMutation<D : Operation.Data, T, V : Operation.Variables>(httpClient: OkHttpClient) :
    ApolloRequest<D, T, V>(httpClient) {

    abstract override val request: Mutation<D, T, V>

    /**
     * Reads request on each call and wraps client.mutate of that operation in an Observable.
     */
    fun sendRequest(): Observable<Response<T>> =
        Rx2Apollo.from(client.mutate(request))

}
