/*
 * Builds one mutation that carries both a create-user input and a password-login input, then sends
 * it through ApolloMutation.sendRequest. Both inputs are built from the same read-only constructor
 * values each time request is read. As a result, the login half always repeats the token, email,
 * password and schema key of the account being created.
 */
package com.valsavia.sense.apollo.mutations

import com.apollographql.apollo.api.Mutation
import com.valsavia.sense.CreateUserAndLoginMutation
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.apollo.ApolloMutation
import com.valsavia.sense.type.CreateUserInput
import com.valsavia.sense.type.PasswordLoginInput
import okhttp3.OkHttpClient

/**
 * If omitted, schemaKey falls back to "daylight_1" and httpClient to the shared SenseApplication
 * client. Both defaults are evaluated when the constructor is called.
 */
class CreateUserAndLogIn constructor(
    private val anonUidToken: String,
    private val email: String,
    private val firstName: String,
    private val password: String,
    private val birthdate: Double,
    private val schemaKey: String = "daylight_1",
    httpClient: OkHttpClient = SenseApplication.apolloOkHttpClient
) : ApolloMutation<CreateUserAndLoginMutation.Data, CreateUserAndLoginMutation.Data, CreateUserAndLoginMutation.Variables>(httpClient) {

    override val request: Mutation<CreateUserAndLoginMutation.Data, CreateUserAndLoginMutation.Data, CreateUserAndLoginMutation.Variables>
        get() = mutation

    /**
     * Recomputed on every access. Because the fields are read-only vals, every build yields equal
     * inputs but a new mutation object.
     */
    private val mutation: Mutation<CreateUserAndLoginMutation.Data, CreateUserAndLoginMutation.Data, CreateUserAndLoginMutation.Variables>
            get() {
                // birthdate is passed unchanged as the Double dateOfBirthTs, with no unit
                // conversion here. The firstName and birthdate values go only into this input.
                val createUserInput =
                    CreateUserInput.builder()
                        .anonymousUidToken(anonUidToken)
                        .emailAddress(email)
                        .firstName(firstName)
                        .password(password)
                        .dateOfBirthTs(birthdate)
                        .topLevelSchemaKey(schemaKey)
                        .build()

                // Carries anonUidToken, email, password and schemaKey but not firstName or
                // birthdate. This gives it the same shape as the input that PasswordLogin builds.
                val logInInput =
                    PasswordLoginInput.builder()
                        .anonymousUidToken(anonUidToken)
                        .emailAddress(email)
                        .password(password)
                        .topLevelSchemaKey(schemaKey)
                        .build()

                return CreateUserAndLoginMutation.builder()
                    .createUserInput(createUserInput)
                    .passwordLoginInput(logInInput)
                    .build()
            }

    /**
     * Uses the generated operation name, as the other mutation classes do.
     */
    override val label: String
        get() = CreateUserAndLoginMutation.OPERATION_NAME.name()
}
