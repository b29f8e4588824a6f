// Stand-in for the maker's shadow Card, which no registry serves: only its Brand, which the
// stand-in CardBrand names too.
package shadow.com.squareup

class Card {
  enum class Brand {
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
}
