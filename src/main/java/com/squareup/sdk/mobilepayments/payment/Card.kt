package com.squareup.sdk.mobilepayments.payment

/**
 * A payment card; the mock reader picks its scripted card details by brand.
 */
class Card {
  /**
   * The example upper-cases its argument to these names, so it takes MASTERCARD, not MASTER_CARD.
   */
  enum class Brand {
    VISA,
    MASTERCARD,
    AMERICAN_EXPRESS,
    DISCOVER,
    DISCOVER_DINERS,
    JCB,
    CHINA_UNIONPAY,
    SQUARE_GIFT_CARD,
    INTERAC,
    SQUARE_CAPITAL_CARD
  }
}
