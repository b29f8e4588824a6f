package com.squareup.sdk.mobilepayments.mockreader

/**
 * The scripted outcome a card's order token carries, for example "visa-card-declined".
 */
enum class MockReaderCardData {
  /**
   * These match the token endings the tests expect: card-ok, card-declined and card-expired.
   */
  CARD_OK,
  CARD_DECLINED,
  CARD_EXPIRED
}
