/*
 * Holds one scripted reader output per instance: EmvAuth for a dip, ContactlessAuth for a tap and
 * SuccessfulPaymentComplete for a finished payment. Each builds its output in the constructor from
 * the card and order token and exposes it as response. The type parameter lets callers read
 * response as the exact output class without a cast.
 */
package com.squareup.sdk.mobilepayments.mockreader

import com.squareup.cardreader.CardDescription
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnContactlessEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentComplete
import com.squareup.cardreader.ReaderMessage.ReaderOutput

/**
 * Scripted reader outputs for one card and its order token; the token tells the outcome apart.
 */
internal sealed class MockReaderResponses<T : ReaderOutput>(val response: T) {
  /**
   * Success, Declined and Expired pass card and token through unchanged, so the chosen subclass
   * does not alter response. The outcome shows only in the token the caller supplies.
   */
  sealed class EmvAuth(card: CardDescription, orderToken: List<Byte>) :
    MockReaderResponses<OnEmvAuthRequest>(OnEmvAuthRequest(card, orderToken)) {
    class Success(card: CardDescription, orderToken: List<Byte>) : EmvAuth(card, orderToken)
    class Declined(card: CardDescription, orderToken: List<Byte>) : EmvAuth(card, orderToken)
    class Expired(card: CardDescription, orderToken: List<Byte>) : EmvAuth(card, orderToken)
  }

  sealed class ContactlessAuth(card: CardDescription, orderToken: List<Byte>) :
    MockReaderResponses<OnContactlessEmvAuthRequest>(
        OnContactlessEmvAuthRequest(card, orderToken)
    ) {
    class Success(card: CardDescription, orderToken: List<Byte>) : ContactlessAuth(card, orderToken)
    class Declined(card: CardDescription, orderToken: List<Byte>) :
      ContactlessAuth(card, orderToken)
    class Expired(card: CardDescription, orderToken: List<Byte>) : ContactlessAuth(card, orderToken)
  }

  class SuccessfulPaymentComplete(card: CardDescription, orderToken: List<Byte>) :
    MockReaderResponses<OnPaymentComplete>(OnPaymentComplete(card, orderToken))
}
