/*
 * Wraps one email address in a ValidateEmailAddressInput and builds ValidateEmailAddressQuery from
 * it for ApolloQuery, which receives the chosen OkHttpClient. The address is fixed at
 * construction, so checking a different address needs a new instance; label returns the generated
 * operation name.
 */
package com.valsavia.sense.apollo.queries

import com.apollographql.apollo.api.Query
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.ValidateEmailAddressQuery
import com.valsavia.sense.apollo.ApolloQuery
import com.valsavia.sense.type.ValidateEmailAddressInput

import okhttp3.OkHttpClient

class ValidateEmail(private val email: String,
                    httpClient: OkHttpClient = SenseApplication.apolloOkHttpClient) :
        ApolloQuery<ValidateEmailAddressQuery.Data, ValidateEmailAddressQuery.Data,
                ValidateEmailAddressQuery.Variables>(httpClient) {
    override val request: Query<ValidateEmailAddressQuery.Data, ValidateEmailAddressQuery.Data,
            ValidateEmailAddressQuery.Variables> get() = getTheRequest()

    override val label: String get() = ValidateEmailAddressQuery.OPERATION_NAME.name()

    private fun getTheRequest(): Query<ValidateEmailAddressQuery.Data, ValidateEmailAddressQuery.Data,
            ValidateEmailAddressQuery.Variables> {
        // The string is passed on as given, with no trimming or format check here.
        val input = ValidateEmailAddressInput.builder().emailAddress(email).build()
        return ValidateEmailAddressQuery.builder().input(input).build()
    }
}
