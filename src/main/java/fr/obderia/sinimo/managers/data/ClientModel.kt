/*
 * Defines a Realm-persisted record of a client company. It holds the company's identity and legal
 * details, the transaction and management cards with their guarantees, status flags, subscription,
 * mediator, contact details, rejection reasons, delegate and ledger start indices. Each
 * constructor argument is copied into a mutable property of the same name, so callers can either
 * build a full record in one call or create an empty one and fill it in later. Values are stored
 * exactly as given, and nothing here validates, formats or parses them.
 */
package fr.obderia.sinimo.managers.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, which Realm needs
 * to create instances when reading from the database; the class is open because Realm subclasses
 * model classes. The id property is the primary key and defaults to -1, so two unsaved records
 * built without an id share that key.
 */
open class ClientModel(
    createDt: String? = "",
    changeDt: String? = "",
    managementCardIssueDate: String? = "",
    transactionCardIssueDate: String? = "",
    id: Int = -1,
    compagny: String? = "",
    commercialName: String? = "",
    networkId: Int? = -1,
    legal: String? = "",
    ape: String? = "",
    stret: String? = "",
    address: String? = "",
    zipCode: String? = "",
    city: String? = "",
    capital: Long? = 0,
    rcs: String? = "",
    ceoId: Int? = 0,
    transactionCardNumber: String? = "",
    transtionCardOwner: String? = "",
    transactionCardInfos: String? = "",
    transactionGaranteeAmount: Int? = 0,
    transactionGaranteeAddress: String? = "",
    transactionGaranteeName: String? = "",

    managementCardNumber: String? = "",
    managementCardOwner: String? = "",
    managementGaranteeAmount: String? = "",
    managementGaranteeAddress: String? = "",
    managementGaranteeName: String? = "",

    deleted: Boolean? = false,
    valid: Boolean? = false,
    completed: Boolean? = false,

    stripeId: String? = "",
    subscriptionType: String? = "",

    managementCardIssuer: String? = "",
    transactionCardIssuer: String? = "",

    tradeCourt: String? = "",
    mediatorWebsite: String? = "",
    mediatorName: String? = "",
    mediatorAddress: String? = "",

    logo: String? = "",
    phoneNumber: String? = "",

    refusedReason: String? = "",
    rejectionReason: String? = "",

    delegateId: Int? = 0,

    managementLedgerStartIndex: Int? = 0,
    transactionLedgerStartIndex: Int? = 0
) : RealmObject() {

    // Dates

    var createDt: String? = createDt
    // Dates are kept as plain strings and default to an empty string rather than null, so a
    // missing date may arrive as either form.
    var changeDt: String? = changeDt
    var managementCardIssueDate: String? = managementCardIssueDate
    var transactionCardIssueDate: String? = transactionCardIssueDate

    // Identifiant

    @PrimaryKey
    var id: Int = id
    var compagny: String? = compagny
    var commercialName: String? = commercialName
    var networkId: Int? = networkId

    // Informations

    var legal: String? = legal
    var ape: String? = ape
    var stret: String? = stret
    var address: String? = address
    var zipCode: String? = zipCode
    var city: String? = city
    var capital: Long? = capital
    var rcs: String? = rcs
    // ceoId defaults to 0 while networkId defaults to -1, so the value meaning "not set" differs
    // between these identifier fields.
    var ceoId: Int? = ceoId

    // Carte Transaction

    var transactionCardNumber: String? = transactionCardNumber
    var transtionCardOwner: String? = transtionCardOwner
    var transactionCardInfos: String? = transactionCardInfos

    // Garantie Transaction

    var transactionGaranteeAmount: Int? = transactionGaranteeAmount
    var transactionGaranteeAddress: String? = transactionGaranteeAddress
    var transactionGaranteeName: String? = transactionGaranteeName

    // Cartes Gestion

    var managementCardNumber: String? = managementCardNumber
    var managementCardOwner: String? = managementCardOwner

    // Garantie Gestion

    var managementGaranteeAmount: String? = managementGaranteeAmount
    // This amount is a String while the transaction guarantee amount is an Int, so code comparing
    // or summing the two must convert one side.
    var managementGaranteeAddress: String? = managementGaranteeAddress
    var managementGaranteeName: String? = managementGaranteeName

    // Status

    var deleted: Boolean? = deleted
    // These flags are nullable and default to false, so checks should handle null explicitly, for
    // example with == true rather than relying on a plain Boolean.
    var valid: Boolean? = valid
    var completed: Boolean? = completed

    // Abonnement

    var stripeId: String? = stripeId
    var subscriptionType: String? = subscriptionType

    // Emetteurs des cartes

    var managementCardIssuer: String? = managementCardIssuer
    var transactionCardIssuer: String? = transactionCardIssuer

    // Mediateur

    var tradeCourt: String? = tradeCourt
    var mediatorWebsite: String? = mediatorWebsite
    var mediatorName: String? = mediatorName
    var mediatorAddress: String? = mediatorAddress

    // Logo et téléphone

    var logo: String? = logo
    var phoneNumber: String? = phoneNumber

    // Reason

    var refusedReason: String? = refusedReason
    var rejectionReason: String? = rejectionReason

    // Delegé

    var delegateId: Int? = delegateId

    // ledgerStartIndex

    var managementLedgerStartIndex: Int? = managementLedgerStartIndex
    // Both ledger start indices default to 0 when not supplied, and like every other optional
    // field they can still be set to null afterwards.
    var transactionLedgerStartIndex: Int? = transactionLedgerStartIndex
}
