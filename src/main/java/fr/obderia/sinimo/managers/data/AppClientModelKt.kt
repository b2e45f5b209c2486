/*
 * Converts an AppClientModel into an ApiAppClient by copying its properties into the ApiAppClient
 * constructor, and the JvmName annotation makes AppClientModelKt the Java-visible class that holds
 * this extension.
 */
@file:JvmName("AppClientModelKt")

package fr.obderia.sinimo.managers.data

import fr.obderia.sinimo.api.apidata.ApiAppClient

fun AppClientModel.toApiAppClient(): ApiAppClient {
    // The arguments are positional, so their order must match the ApiAppClient constructor's
    // parameter order exactly, and adding or moving a field there needs the same change here;
    // swapping two fields of the same type would still compile but put values in the wrong
    // properties.
    return ApiAppClient(id, create_dt,
            changeDt, deleted,
            company, commercialName,
            logo, phoneNumber,
            address, zipCode, city,
            ceoId, ceoCivility,
            ceoFirstName, ceoLastName,
            ceoLogin, ceoPhoneNumber,
            ceoTitle, delegateId,
            delegateCivility, delegateFirstName,
            delegateLastName, delegateLogin,
            delegatePhoneNumber, delegateTitle,
            legal, ape, siret,
            capital, rcs, tradeCourt,
            transactionCardNumber, transactionCardOwner,
            transactionCardInfos, transactionGaranteeAmount,
            transactionGaranteeAddress, transactionGaranteeName,
            transactionCardIssuer, transactionCardIssueDate,
            managementCardNumber, managementCardOwner,
            managementGaranteeAmount, managementGaranteeAddress,
            managementGaranteeName, managementCardIssuer,
            managementCardIssueDate, mediatorWebsite,
            mediatorName, mediatorAddress,
            managementLedgerStartIndex,
            transactionLedgerStartIndex, letrecoId,
            hasOtpSecret, mandateCoverPage,
            saleContractCoverPage, rentContractCoverPage,
            titlesBackgroundColor, titlesTextColor,
            bodyColor)
}
