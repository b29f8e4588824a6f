// Stand-in for the maker's card-reader library, which no registry serves: only the members that
// the mock reader calls, written from its callers.
package com.squareup.cardreader

import com.squareup.cardreaders.CardreaderConnectionId

import io.reactivex.Observable
import io.reactivex.Single

sealed interface ReaderMessage {
  interface ReaderInput : ReaderMessage
  interface ReaderOutput : ReaderMessage
}

/** The channel to one reader: inputs go in through send or submit, outputs leave on responses. */
interface SingleCardreaderMessenger {
  val responses: Observable<ReaderMessage.ReaderOutput>

  fun send(message: ReaderMessage.ReaderInput)

  fun connectionId(): CardreaderConnectionId

  fun submit(message: ReaderMessage.ReaderInput): Single<ReaderMessage.ReaderOutput>
}

sealed class PaymentFeatureMessage : ReaderMessage.ReaderInput {
  data object ProcessARPC : PaymentFeatureMessage()
  data object CancelPayment : PaymentFeatureMessage()
}

sealed interface PaymentFeatureOutput : ReaderMessage.ReaderOutput {
  sealed interface EmvPaymentFeatureOutput : PaymentFeatureOutput {
    data class OnCardPresenceChanged(
      val cardPresent: Boolean,
      val willContinuePayment: Boolean
    ) : EmvPaymentFeatureOutput

    data class OnEmvAuthRequest(
      val card: CardDescription,
      val orderToken: List<Byte>
    ) : EmvPaymentFeatureOutput

    data class OnContactlessEmvAuthRequest(
      val card: CardDescription,
      val orderToken: List<Byte>
    ) : EmvPaymentFeatureOutput

    data class OnPaymentComplete(
      val card: CardDescription,
      val orderToken: List<Byte>
    ) : EmvPaymentFeatureOutput
  }

  enum class PaymentResult { Success }

  data class PaymentFeatureResult(
    val result: PaymentResult,
    val message: PaymentFeatureMessage
  ) : PaymentFeatureOutput
}

class PowerFeatureOutput {
  enum class BatteryMode { BATTERY_MODE_CHARGED }
}

enum class CardreaderType { SMART_READER }

class ReaderError
