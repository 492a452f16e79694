/*
 * Builds a password-login mutation from an anonymous UID token, an email, a password and a schema
 * key, and sends it through ApolloMutation.sendRequest. The input and mutation are rebuilt from
 * these read-only fields each time request is read, so each call gets a fresh object.
 */
package com.valsavia.sense.apollo.mutations

import com.apollographql.apollo.api.Mutation
import com.valsavia.sense.PasswordLoginMutation
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.apollo.ApolloMutation
import com.valsavia.sense.type.PasswordLoginInput
import okhttp3.OkHttpClient

/**
 * If omitted, schemaKey defaults to "daylight_1" and httpClient to
 * SenseApplication.apolloOkHttpClient. Both defaults are taken when the constructor is called.
 */
class PasswordLogin constructor(
    private val anonUidToken: String,
    private val email: String,
    private val password: String,
    private val schemaKey: String = "daylight_1",
    httpClient: OkHttpClient = SenseApplication.apolloOkHttpClient)
    : ApolloMutation<PasswordLoginMutation.Data, PasswordLoginMutation.Data, PasswordLoginMutation.Variables>(httpClient) {

    override val request: Mutation<PasswordLoginMutation.Data, PasswordLoginMutation.Data, PasswordLoginMutation.Variables>
        get() = theRequest

    private val theRequest: Mutation<PasswordLoginMutation.Data, PasswordLoginMutation.Data, PasswordLoginMutation.Variables>
            get() {
                // Uses the same four fields, in the same shape, as the login half of
                // CreateUserAndLogIn.
                val input =
                    PasswordLoginInput.builder()
                        .anonymousUidToken(anonUidToken)
                        .emailAddress(email)
                        .password(password)
                        .topLevelSchemaKey(schemaKey)
                        .build()

                return PasswordLoginMutation.builder()
                    .input(input)
                    .build()
            }

    /**
     * Uses the generated operation name as the label.
     */
    override val label: String
        get() = PasswordLoginMutation.OPERATION_NAME.name()
}
