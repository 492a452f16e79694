/*
 * Builds the link-login mutation for one email address and sends it through
 * ApolloMutation.sendRequest. The input and mutation are rebuilt from the stored email each time
 * request is read.
 */
package com.valsavia.sense.apollo.mutations

import com.apollographql.apollo.api.Mutation
import com.valsavia.sense.CreateLinkLoginMutation
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.apollo.ApolloMutation
import com.valsavia.sense.type.CreateLinkLoginInput
import okhttp3.OkHttpClient

/**
 * If httpClient is omitted, it defaults to the shared SenseApplication client, read when the
 * object is constructed.
 */
class CreateLinkToken constructor(
    private val email: String,
    httpClient: OkHttpClient = SenseApplication.apolloOkHttpClient
) : ApolloMutation<CreateLinkLoginMutation.Data, CreateLinkLoginMutation.Data, CreateLinkLoginMutation.Variables>(httpClient) {

    override val request: Mutation<CreateLinkLoginMutation.Data, CreateLinkLoginMutation.Data, CreateLinkLoginMutation.Variables>
        get() = theRequest

    /**
     * This getter has no backing field, so each read creates a new input and mutation. Nothing is
     * cached between sendRequest calls.
     */
    private val theRequest: Mutation<CreateLinkLoginMutation.Data, CreateLinkLoginMutation.Data, CreateLinkLoginMutation.Variables>
            get() {
                val input =
                    CreateLinkLoginInput.builder()
                        .emailAddress(email)
                        .build()

                return CreateLinkLoginMutation.builder()
                    .input(input)
                    .build()
            }

    /**
     * Uses the generated operation's name, so the label always matches the GraphQL document.
     */
    override val label: String
        get() = CreateLinkLoginMutation.OPERATION_NAME.name()
}
