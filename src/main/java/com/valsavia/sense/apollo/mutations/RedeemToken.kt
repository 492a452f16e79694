/*
 * Turns a link-login token into a redeem mutation and sends it through ApolloMutation.sendRequest,
 * together with an anonymous UID token and a schema key. The input and mutation are rebuilt from
 * the stored fields each time request is read.
 */
package com.valsavia.sense.apollo.mutations

import com.apollographql.apollo.api.Mutation
import com.valsavia.sense.RedeemLinkLoginTokenMutation
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.apollo.ApolloMutation
import com.valsavia.sense.type.RedeemLinkLoginTokenInput
import okhttp3.OkHttpClient

/**
 * Default arguments are evaluated when the constructor runs, so anonymousToken holds
 * SenseApplication.firebaseToken as it was at that moment. A token set later is not seen by this
 * instance.
 */
class RedeemToken(
    private val linkLoginToken: String,
    private val schemaKey: String = "daylight_1",
    private val anonymousToken: String = SenseApplication.firebaseToken,
    httpClient: OkHttpClient = SenseApplication.apolloOkHttpClient
) : ApolloMutation<RedeemLinkLoginTokenMutation.Data, RedeemLinkLoginTokenMutation.Data, RedeemLinkLoginTokenMutation.Variables>(httpClient) {

    override val request: Mutation<RedeemLinkLoginTokenMutation.Data, RedeemLinkLoginTokenMutation.Data, RedeemLinkLoginTokenMutation.Variables>
        get() = theRequest

    private val theRequest: Mutation<RedeemLinkLoginTokenMutation.Data, RedeemLinkLoginTokenMutation.Data, RedeemLinkLoginTokenMutation.Variables>
            get() {
                // Unlike PasswordLogin, this input carries no email or password. It holds only the
                // two tokens and the schema key.
                val input =
                    RedeemLinkLoginTokenInput.builder()
                        .anonymousUidToken(anonymousToken)
                        .linkLoginToken(linkLoginToken)
                        .topLevelSchemaKey(schemaKey)
                        .build()

                return RedeemLinkLoginTokenMutation.builder()
                    .input(input)
                    .build()
            }

    /**
     * Uses the generated operation name as the label.
     */
    override val label: String
        get() = RedeemLinkLoginTokenMutation.OPERATION_NAME.name()
}
