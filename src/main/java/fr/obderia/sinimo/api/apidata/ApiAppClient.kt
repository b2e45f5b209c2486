/*
 * Holds one client company's record as a flat set of properties covering identity, CEO and
 * delegate contacts, legal details, transaction and management card data, mediator contact, ledger
 * start indexes and document customization. Every property has a default, so ApiAppClient() can be
 * built with no arguments and any subset can be set by name. Nothing here validates or converts
 * values; callers read the fields directly.
 */
package fr.obderia.sinimo.api.apidata

/**
 * Most defaults are empty strings, zero or false, but letreco_id, has_otp_secret and the six
 * customization fields default to null, so code must handle both empty and null. Being a data
 * class, equality, hashCode, copy and toString are generated from every property, card fields
 * included.
 */
data class ApiAppClient(
    val id: Int = 0,
    val create_dt: String? = "",
    val change_dt: String? = "",
    val deleted: Boolean? = false,

    val company: String? = "",
    val commercial_name: String? = "",
    val logo: String? = "",
    val phone_number: String? = "",
    val address: String? = "",
    val zip_code: String? = "",
    val city: String? = "",
    val ceo_id: Int? = 0,
    val ceo_civility: String? = "",
    val ceo_first_name: String? = "",
    val ceo_last_name: String? = "",
    val ceo_login: String? = "",
    val ceo_phone_number: String? = "",
    val ceo_title: String? = "",
    val delegate_id: Int? = 0,
    val delegate_civility: String? = "",
    val delegate_first_name: String? = "",
    val delegate_last_name: String? = "",
    val delegate_login: String? = "",
    val delegate_phone_number: String? = "",
    val delegate_title: String? = "",
    val legal: String? = "",
    val ape: String? = "",
    val siret: String? = "",
    val capital: Int? = 0,
    val rcs: String? = "",
    val trade_court: String? = "",

    val transaction_card_number: String? = "",
    val transaction_card_owner: String? = "",
    val transaction_card_infos: String? = "",
    val transaction_garantee_amount: Int? = 0,
    val transaction_garantee_address: String? = "",
    val transaction_garantee_name: String? = "",
    val transaction_card_issuer: String? = "",
    val transaction_card_issue_date: String? = "",

    val management_card_number: String? = "",
    val management_card_owner: String? = "",
    val management_garantee_amount: String? = "",
    val management_garantee_address: String? = "",
    val management_garantee_name: String? = "",
    val management_card_issuer: String? = "",
    val management_card_issue_date: String? = "",

    val mediator_website: String? = "",
    val mediator_name: String? = "",
    val mediator_address: String? = "",

    val management_ledger_start_index: Int? = 0,
    val transaction_ledger_start_index: Int? = 0,

    val letreco_id: String? = null,
    val has_otp_secret: Boolean? = null,

    val customization_mandate_cover_page: String? = null,
    val customization_sales_contract_cover_page: String? = null,
    val customization_rent_contract_cover_page: String? = null,
    val customization_titles_background_color: String? = null,
    val customization_titles_text_color: String? = null,
    val customization_body_text_color: String? = null
)
