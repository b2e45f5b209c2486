/*
 * Holds one client of the app as a Realm-persisted record: company identity, CEO and delegate
 * contacts, legal registration, transaction and management card and guarantee details, mediator,
 * ledger start indexes and document styling. Realm builds instances through the no-argument
 * constructor, while app code can use the second constructor, which copies each named argument
 * into the matching property and falls back to the same defaults as the field initializers.
 * Identity rests on id alone: equals and hashCode ignore every other field, and toString prints
 * only a short subset.
 */
package fr.obderia.sinimo.managers.data

import io.realm.RealmObject

/**
 * Entité client de l'application stockée dans la base de données Realm.
 */
open class AppClientModel : RealmObject {
    /**
     * The only field used by equals and hashCode, so two unsaved instances that both keep the
     * default 0 compare equal to each other.
     */
    var id: Int = 0
    var create_dt: String = ""
    var changeDt: String = ""
    /**
     * Nullable although it defaults to false, so readers must treat null as a third state separate
     * from false.
     */
    var deleted: Boolean? = false

    var company: String = ""
    var commercialName: String = ""
    var logo: String = ""
    var phoneNumber: String = ""
    var address: String = ""
    var zipCode: String = ""
    var city: String = ""

    /**
     * The nullable Int fields (ceoId, delegateId, capital, both ledger indexes,
     * transactionGaranteeAmount) default to 0 rather than null, so they are null only when a
     * caller passes null explicitly.
     */
    var ceoId: Int? = 0
    var ceoCivility: String = ""
    var ceoFirstName: String = ""
    var ceoLastName: String = ""
    var ceoLogin: String = ""
    var ceoPhoneNumber: String = ""
    var ceoTitle: String = ""

    var delegateId: Int? = 0
    var delegateCivility: String = ""
    var delegateFirstName: String = ""
    var delegateLastName: String = ""
    var delegateLogin: String = ""
    var delegatePhoneNumber: String = ""
    var delegateTitle: String = ""

    var legal: String = ""
    var ape: String = ""
    var siret: String = ""
    var capital: Int? = 0
    var rcs: String = ""
    var tradeCourt: String = ""

    var transactionCardNumber: String = ""
    var transactionCardOwner: String = ""
    var transactionCardInfos: String = ""
    /**
     * This guarantee amount is an Int?, while managementGaranteeAmount is a String, so code that
     * reads both amounts has to handle each type on its own.
     */
    var transactionGaranteeAmount: Int? = 0
    var transactionGaranteeAddress: String = ""
    var transactionGaranteeName: String = ""
    var transactionCardIssuer: String = ""
    var transactionCardIssueDate: String = ""

    var managementCardNumber: String = ""
    var managementCardOwner: String = ""
    var managementGaranteeAmount: String = ""
    var managementGaranteeAddress: String = ""
    var managementGaranteeName: String = ""
    var managementCardIssuer: String = ""
    var managementCardIssueDate: String = ""

    var mediatorWebsite: String = ""
    var mediatorName: String = ""
    var mediatorAddress: String = ""

    /**
     * Both ledger start indexes default to 0 when the full constructor is called without them.
     */
    var managementLedgerStartIndex: Int? = 0
    var transactionLedgerStartIndex: Int? = 0

    /**
     * Unlike the String fields above, which default to "", this block defaults to null, so null
     * here means the value was never supplied.
     */
    var letrecoId : String? = null
    var hasOtpSecret : Boolean? = null
    var mandateCoverPage : String? = null
    var saleContractCoverPage : String? = null
    var rentContractCoverPage : String? = null
    var titlesBackgroundColor : String? = null
    var titlesTextColor : String? = null
    var bodyColor : String? = null

    /**
     * Realm creates model instances through a public no-argument constructor, and the class is
     * open so that Realm's generated proxies can extend it.
     */
    constructor() : super() {}
    /**
     * Every default here mirrors the field initializer, so omitted arguments leave the same state
     * as the empty constructor. For example, AppClientModel(id = 5, company = "X") gives id 5 and
     * company "X", with every other field at its default.
     */
    constructor(
        id: Int = 0,
        create_dt: String = "",
        changeDt: String = "",
        deleted: Boolean? = false,
        company: String = "",
        commercialName: String = "",
        logo: String = "",
        phoneNumber: String = "",
        address: String = "",
        zipCode: String = "",
        city: String = "",
        ceoId: Int? = 0,
        ceoCivility: String = "",
        ceoFirstName: String = "",
        ceoLastName: String = "",
        ceoLogin: String = "",
        ceoPhoneNumber: String = "",
        ceoTitle: String = "",
        delegateId: Int? = 0,
        delegateCivility: String = "",
        delegateFirstName: String = "",
        delegateLastName: String = "",
        delegateLogin: String = "",
        delegatePhoneNumber: String = "",
        delegateTitle: String = "",
        legal: String = "",
        ape: String = "",
        siret: String = "",
        capital: Int? = 0,
        rcs: String = "",
        tradeCourt: String = "",
        transactionCardNumber: String = "",
        transactionCardOwner: String = "",
        transactionCardInfos: String = "",
        transactionGaranteeAmount: Int? = 0,
        transactionGaranteeAddress: String = "",
        transactionGaranteeName: String = "",
        transactionCardIssuer: String = "",
        transactionCardIssueDate: String = "",
        managementCardNumber: String = "",
        managementCardOwner: String = "",
        managementGaranteeAmount: String = "",
        managementGaranteeAddress: String = "",
        managementGaranteeName: String = "",
        managementCardIssuer: String = "",
        managementCardIssueDate: String = "",
        mediatorWebsite: String = "",
        mediatorName: String = "",
        mediatorAddress: String = "",
        managementLedgerStartIndex: Int? = 0,
        transactionLedgerStartIndex: Int? = 0,
        letrecoId : String? = null,
        hasOtpSecret : Boolean? = null,
        mandateCoverPage : String? = null,
        saleContractCoverPage : String? = null,
        rentContractCoverPage : String? = null,
        titlesBackgroundColor : String? = null,
        titlesTextColor : String? = null,
        bodyColor : String? = null
    ) : super() {
        // The parameters shadow the properties of the same name, so this. is required to write to
        // the property instead of naming the parameter.
        this.id = id
        this.create_dt = create_dt
        this.changeDt = changeDt
        this.deleted = deleted

        this.company = company
        this.commercialName = commercialName
        this.logo = logo
        this.phoneNumber = phoneNumber
        this.address = address
        this.zipCode = zipCode
        this.city = city

        this.ceoId = ceoId
        this.ceoCivility = ceoCivility
        this.ceoFirstName = ceoFirstName
        this.ceoLastName = ceoLastName
        this.ceoLogin = ceoLogin
        this.ceoPhoneNumber = ceoPhoneNumber
        this.ceoTitle = ceoTitle

        this.delegateId = delegateId
        this.delegateCivility = delegateCivility
        this.delegateFirstName = delegateFirstName
        this.delegateLastName = delegateLastName
        this.delegateLogin = delegateLogin
        this.delegatePhoneNumber = delegatePhoneNumber
        this.delegateTitle = delegateTitle

        this.legal = legal
        this.ape = ape
        this.siret = siret
        this.capital = capital
        this.rcs = rcs
        this.tradeCourt = tradeCourt

        this.transactionCardNumber = transactionCardNumber
        this.transactionCardOwner = transactionCardOwner
        this.transactionCardInfos = transactionCardInfos
        this.transactionGaranteeAmount = transactionGaranteeAmount
        this.transactionGaranteeAddress = transactionGaranteeAddress
        this.transactionGaranteeName = transactionGaranteeName
        this.transactionCardIssuer = transactionCardIssuer
        this.transactionCardIssueDate = transactionCardIssueDate

        this.managementCardNumber = managementCardNumber
        this.managementCardOwner = managementCardOwner
        this.managementGaranteeAmount = managementGaranteeAmount
        this.managementGaranteeAddress = managementGaranteeAddress
        this.managementGaranteeName = managementGaranteeName
        this.managementCardIssuer = managementCardIssuer
        this.managementCardIssueDate = managementCardIssueDate

        this.mediatorWebsite = mediatorWebsite
        this.mediatorName = mediatorName
        this.mediatorAddress = mediatorAddress

        this.managementLedgerStartIndex = managementLedgerStartIndex
        this.transactionLedgerStartIndex = transactionLedgerStartIndex

        this.letrecoId = letrecoId
        this.hasOtpSecret = hasOtpSecret
        this.mandateCoverPage = mandateCoverPage
        this.saleContractCoverPage = saleContractCoverPage
        this.rentContractCoverPage = rentContractCoverPage
        this.titlesBackgroundColor = titlesBackgroundColor
        this.titlesTextColor = titlesTextColor
        this.bodyColor = bodyColor
    }

    /**
     * Prints only id, company, commercialName, siret, letrecoId and hasOtpSecret. Card, guarantee
     * and contact fields never appear in the output.
     */
    override fun toString(): String {
        return "AppClientModel(id=$id, company=$company, commercialName=$commercialName, siret=$siret, letrecoId=$letrecoId, hasOtpSecret=$hasOtpSecret)"
    }

    /**
     * Matches any AppClientModel, including subclass instances, whose id equals this one. Null or
     * any other type gives false, and all other fields are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return other is AppClientModel && id == other.id
    }

    /**
     * Returns id unchanged, which keeps it consistent with equals: id 42 hashes to 42, and every
     * instance with id 0 shares hash 0.
     */
    override fun hashCode(): Int {
        return id
    }
}
