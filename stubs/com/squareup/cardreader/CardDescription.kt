// Stand-in for the maker's card-reader library, which no registry serves: only the members that
// the mock reader calls, written from its callers.
package com.squareup.cardreader

import shadow.com.squareup.Card

enum class CardBrand {
  VISA,
  MASTER_CARD,
  AMERICAN_EXPRESS,
  DISCOVER,
  DISCOVER_DINERS,
  JCB,
  UNION_PAY,
  SQUARE_GIFT_CARD_V2,
  INTERAC,
  SQUARE_CAPITAL_CARD
}

enum class CardIssuerBank { BANK_UNKNOWN }

/** The brand is kept as cardBrand, so that `brand` reads the extension below. */
class CardDescription(
  brand: CardBrand,
  val lastFour: String,
  val printedName: String,
  val issuerBank: CardIssuerBank
) {
  val cardBrand: CardBrand = brand
}

/** The same brand as the shadow Card.Brand of the same name. */
val CardDescription.brand: Card.Brand
  get() = Card.Brand.valueOf(cardBrand.name)
