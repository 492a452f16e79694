/*
 * Base class for the Apollo operation wrappers. It builds an ApolloClient from the app's GraphQL
 * URL and the OkHttpClient it is given, and it declares the operation and label that subclasses
 * must supply. ApolloQuery and ApolloMutation add sendRequest, which reads request and runs it on
 * this client.
 */
package com.valsavia.sense.apollo

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.response.CustomTypeAdapter
import com.apollographql.apollo.response.CustomTypeValue
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

abstract class ApolloRequest<D : Operation.Data, T, V : Operation.Variables>(okHttpClient: OkHttpClient)  {

    companion object {
        var TAG = "ApolloRequest"
            private set
    }

    /**
     * The typed operation to send. ApolloQuery narrows it to Query and ApolloMutation narrows it
     * to Mutation, so each can call the matching client method.
     */
    abstract val request: Operation<D, T, V>

    /**
     * Each instance builds its own client during construction, so graphqlUrl is read when the
     * object is created. A later change to graphqlUrl does not reach an existing request object.
     */
    internal val client: ApolloClient = ApolloClient.builder()
        .serverUrl(com.valsavia.sense.SenseApplication.graphqlUrl)
        .okHttpClient(okHttpClient)
        .build()

    private val mIso8601Adapter = object : CustomTypeAdapter<String> {
        override fun decode(value: CustomTypeValue<*>): String {
            return value.value.toString()
        }

        override fun encode(value: String): CustomTypeValue<*> {
            return CustomTypeValue.GraphQLString(value)
        }
    }

    private val mTimestampAdapter = object : CustomTypeAdapter<Long> {
        override fun decode(value: CustomTypeValue<*>): Long {
            return value.value.toString().toLong()
        }

        override fun encode(value: Long): CustomTypeValue<*> {
            return CustomTypeValue.GraphQLString(value.toString())
        }
    }

    private val mJsonAdapter = object : CustomTypeAdapter<JSONObject> {
        override fun decode(value: CustomTypeValue<*>): JSONObject {
            var json = JSONObject()
            try {
                json = JSONObject(value.value.toString())
            } catch (e: JSONException) {
                // Malformed JSON falls back to an empty object
            }

            return json
        }

        override fun encode(value: JSONObject): CustomTypeValue<*> {
            return CustomTypeValue.GraphQLString(value.toString())
        }
    }

    /**
     * Identifies the operation. Every mutation class shown returns its generated operation name
     * here.
     */
    abstract val label: String
}
