package com.squareup.sdk.mobilepayments.mockreader.readers

import com.squareup.sdk.mobilepayments.payment.Card

/**
 * A card to dip or tap on the mock reader: its brand picks the card details, its behavior the
 * scripted auth outcome.
 */
data class MockCard(
  val brand: Card.Brand,
  val behavior: MockCardBehavior
)

/**
 * Sealed, so a when over it must cover Success and both Failure objects.
 */
sealed class MockCardBehavior {
  data object Success : MockCardBehavior()

  sealed class Failure : MockCardBehavior() {
    data object CardDeclined : Failure()
    data object CardExpired : Failure()
  }
}
