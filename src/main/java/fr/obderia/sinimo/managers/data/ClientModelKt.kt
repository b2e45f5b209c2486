/*
 * Converts a ClientModel into an ApiClient by passing its properties to the ApiClient constructor.
 */
@file:JvmName("ClientModelKt")

package fr.obderia.sinimo.managers.data

import fr.obderia.sinimo.api.apidata.ApiClient

fun ClientModel.toApiClient(): ApiClient {
    // The arguments are positional and start with the date fields rather than id, so this list
    // must follow the ApiClient constructor's parameter order; same-typed fields placed out of
    // order would compile but land in the wrong properties.
    return ApiClient(createDt, changeDt,
            managementCardIssueDate, transactionCardIssueDate,
            id, compagny, commercialName, networkId, legal, ape,
            stret, address, zipCode, city, capital,
            rcs, ceoId, transactionCardNumber,
            transtionCardOwner, transactionCardInfos,
            transactionGaranteeAmount, transactionGaranteeAddress,
            transactionGaranteeName, managementCardNumber,
            managementCardOwner, managementGaranteeAmount,
            managementGaranteeAddress, managementGaranteeName,
            deleted, valid, completed, stripeId, subscriptionType,
            managementCardIssuer, transactionCardIssuer,
            tradeCourt, mediatorWebsite, mediatorName,
            mediatorAddress, logo, phoneNumber, refusedReason,
            rejectionReason, delegateId, managementLedgerStartIndex,
            transactionLedgerStartIndex)
}
