// Stand-in for the maker's card-reader library, which no registry serves: only the members that
// the mock reader calls, written from its callers.
package com.squareup.cardreader

import shadow.com.squareup.Card

/** The reader library's card brand: the same type as the shadow Card.Brand. */
typealias CardBrand = Card.Brand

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

val CardDescription.brand: Card.Brand
  get() = cardBrand
