/*
 * Extension functions turn each API record into its matching managers.data model, one function per
 * source type. Most of them replace nulls with fallbacks such as -1 for ids, empty strings, false
 * and zero. The client and client-credit mappers copy values as they are, so any nulls pass on to
 * the model. Table definitions also decode their index list from JSON into a RealmList. Every
 * argument is passed by position, so each argument list must follow its model's constructor order.
 */
package fr.obderia.sinimo.api.apidata

import com.google.gson.Gson

import fr.obderia.sinimo.managers.data.AppClientModel
import fr.obderia.sinimo.managers.data.ClientCreditModel
import fr.obderia.sinimo.managers.data.ClientData
import fr.obderia.sinimo.managers.data.ClientModel
import fr.obderia.sinimo.managers.data.FormModel
import fr.obderia.sinimo.managers.data.TableDefinition
import fr.obderia.sinimo.managers.data.UserModel

import io.realm.RealmList

/**
 * Nullable fields fall back: id and networkId become -1, text becomes "" and deleted becomes
 * false. For example, a form whose html is null gets "". A new FormModel parameter must be
 * inserted at the same position here.
 */
fun ApiForm.toFormModel() = FormModel(
    id ?: -1,
    name ?: "",
    type ?: "",
    networkId ?: -1,
    objectName ?: "",
    html ?: "",
    js ?: "",
    changeDt ?: "",
    deleted ?: false
)

/**
 * id and deleted pass through unchanged. The other fields get fallbacks: -1 for clientId, 0 for
 * accesslevel and credits, false for owner and canConnect, and "" for the text fields.
 */
fun ApiUser.toUserModel() = UserModel(
    id,
    clientId ?: -1,
    login ?: "",
    firstName ?: "",
    lastName ?: "",
    accesslevel ?: 0,
    owner ?: false,
    changeDt ?: "",
    deleted,
    phoneNumber ?: "",
    civility ?: "",
    rsacNumber ?: "",
    canConnect ?: false,
    title ?: "",
    credits ?: 0
)

/**
 * Every field is copied with no fallback, so nulls reach ClientModel unchanged. Because arguments
 * are positional, swapping two fields of the same type would still compile but would store each
 * value in the wrong property.
 */
fun ApiClient.toClientModel() = ClientModel(
    createDt,
    changeDt,
    managementCardIssueDate,
    transactionCardIssueDate,
    id,
    compagny,
    commercialName,
    networkId,
    legal,
    ape,
    stret,
    address,
    zipCode,
    city,
    capital,
    rcs,
    ceoId,
    transactionCardNumber,
    transtionCardOwner,
    transactionCardInfos,
    transactionGaranteeAmount,
    transactionGaranteeAddress,
    transactionGaranteeName,
    managementCardNumber,
    managementCardOwner,
    managementGaranteeAmount,
    managementGaranteeAddress,
    managementGaranteeName,
    deleted,
    valid,
    completed,
    stripeId,
    subscriptionType,
    managementCardIssuer,
    transactionCardIssuer,
    tradeCourt,
    mediatorWebsite,
    mediatorName,
    mediatorAddress,
    logo,
    phoneNumber,
    refusedReason,
    rejectionReason,
    delegateId,
    managementLedgerStartIndex,
    transactionLedgerStartIndex
)

/**
 * The fields are copied as they are; users, credits, until and changeDt may stay null.
 */
fun ApiClientCredit.toClientCreditModel() = ClientCreditModel(
    clientId, users, credits, until, changeDt
)

/**
 * Fields read through orEmpty turn null into "". Ids, capital, transaction_garantee_amount, ledger
 * indexes, letreco_id, has_otp_secret and the customization values pass through untouched, so
 * their nullability is decided by AppClientModel.
 */
fun ApiAppClient.toAppClientModel() = AppClientModel(
    id,
    create_dt.orEmpty(),
    change_dt.orEmpty(),
    deleted,
    company.orEmpty(),
    commercial_name.orEmpty(),
    logo.orEmpty(),
    phone_number.orEmpty(),
    address.orEmpty(),
    zip_code.orEmpty(),
    city.orEmpty(),
    ceo_id,
    ceo_civility.orEmpty(),
    ceo_first_name.orEmpty(),
    ceo_last_name.orEmpty(),
    ceo_login.orEmpty(),
    ceo_phone_number.orEmpty(),
    ceo_title.orEmpty(),
    delegate_id,
    delegate_civility.orEmpty(),
    delegate_first_name.orEmpty(),
    delegate_last_name.orEmpty(),
    delegate_login.orEmpty(),
    delegate_phone_number.orEmpty(),
    delegate_title.orEmpty(),
    legal.orEmpty(),
    ape.orEmpty(),
    siret.orEmpty(),
    capital,
    rcs.orEmpty(),
    trade_court.orEmpty(),
    transaction_card_number.orEmpty(),
    transaction_card_owner.orEmpty(),
    transaction_card_infos.orEmpty(),
    transaction_garantee_amount,
    transaction_garantee_address.orEmpty(),
    transaction_garantee_name.orEmpty(),
    transaction_card_issuer.orEmpty(),
    transaction_card_issue_date.orEmpty(),
    management_card_number.orEmpty(),
    management_card_owner.orEmpty(),
    management_garantee_amount.orEmpty(),
    management_garantee_address.orEmpty(),
    management_garantee_name.orEmpty(),
    management_card_issuer.orEmpty(),
    management_card_issue_date.orEmpty(),
    mediator_website.orEmpty(),
    mediator_name.orEmpty(),
    mediator_address.orEmpty(),
    management_ledger_start_index,
    transaction_ledger_start_index,
    letreco_id,
    has_otp_secret,
    customization_mandate_cover_page,
    customization_sales_contract_cover_page,
    customization_rent_contract_cover_page,
    customization_titles_background_color,
    customization_titles_text_color,
    customization_body_text_color
)

/**
 * indexes holds a JSON array of strings. It is decoded with a fresh Gson and spread into a
 * RealmList in array order, e.g. "[\"a\",\"b\"]" gives RealmList("a", "b"); an empty or null one
 * gives an empty list.
 */
fun ApiTableDefinition.toTableDefinition(): TableDefinition {
    return TableDefinition(
        table,
        RealmList(
            *(Gson().fromJson(indexes, StringList::class.java)?.toTypedArray() ?: arrayOf())
        )
    )
}

fun ApiClientData.toClientData(): ClientData {
    // The fields are copied one for one; change_dt may stay null.
    return ClientData(id, json, deleted, change_dt)
}
