/*
 * Simulates a smart card reader's payment conversation for a sandbox. insertCard,
 * startContactlessPayment and removeCard publish reader outputs describing a mock card, and send
 * answers reader inputs with canned results. All output goes through one PublishRelay exposed as
 * responses, so subscribers see only events emitted after they subscribe. currentMockCard is
 * shared state: insertion and a contactless start set it, removal clears it, and a later
 * ProcessARPC reads it to build the completion result. The card's brand picks a fixed card
 * description, and its behavior picks which authorization response is emitted.
 */
package com.squareup.sdk.mobilepayments.mockreader

import androidx.annotation.VisibleForTesting

import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.cardreader.CardBrand
import com.squareup.cardreader.CardDescription
import com.squareup.cardreader.CardIssuerBank
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreader.PaymentFeatureOutput
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnCardPresenceChanged
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnContactlessEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnEmvAuthRequest
import com.squareup.cardreader.ReaderMessage.ReaderInput
import com.squareup.cardreader.ReaderMessage.ReaderOutput
import com.squareup.cardreader.SingleCardreaderMessenger
import com.squareup.cardreader.brand
import com.squareup.cardreaders.CardreaderConnectionId
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCard
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardBehavior
import com.squareup.sdk.mobilepayments.payment.Card

import io.reactivex.Observable
import io.reactivex.Single

import shadow.com.squareup.Card.Brand

internal class MockReaderCardMessenger(
  connectionId: Int,
  identifier: CardreaderIdentifier
) : SingleCardreaderMessenger {
  /**
   * Built once from the constructor arguments and returned unchanged by connectionId().
   */
  private val cardreaderConnectionId: CardreaderConnectionId =
    CardreaderConnectionId(
        connectionId,
        cardreaderIdentifier = identifier
    )
  /**
   * A relay does not replay, so an event accepted while nobody subscribes is lost. Callers must
   * subscribe to responses before they drive the card.
   */
  private val paymentRelay: PublishRelay<ReaderOutput> = PublishRelay.create()
  /**
   * Non-null exactly while a card counts as present. It gates further insertCard and
   * startContactlessPayment calls and supplies the card for ProcessARPC.
   */
  private var currentMockCard: MockCard? = null

  /**
   * Computed on each read, so it follows currentMockCard.
   */
  val cardInserted
    get() = isCardInserted()

  override val responses: Observable<ReaderOutput> = paymentRelay

  /**
   * Ignored while any card is present. Otherwise it stores the card and emits a presence change
   * before the EMV auth request, so listeners see the card before its request. An unsupported
   * brand or behavior throws IllegalArgumentException after currentMockCard is set and the
   * presence event is sent.
   */
  fun insertCard(mockCard: MockCard) {
    if (isCardInserted()) {
      return
    }
    currentMockCard = mockCard

    paymentRelay.accept(OnCardPresenceChanged(true, false))
    paymentRelay.accept(mockCard.toOnEmvAuthRequest())
  }

  /**
   * Clears the card and reports absence unconditionally, so calling it with no card present still
   * emits a removal event.
   */
  fun removeCard() {
    currentMockCard = null
    paymentRelay.accept(OnCardPresenceChanged(false, false))
  }

  /**
   * Uses the same guard as insertCard, so a tap is ignored while a card is present. It emits no
   * presence event, but it still sets currentMockCard, so removeCard is needed before another
   * insert or tap is accepted.
   */
  fun startContactlessPayment(mockCard: MockCard) {
    if (isCardInserted()) {
      return
    }
    currentMockCard = mockCard
    paymentRelay.accept(mockCard.toOnContactlessAuthRequest())
  }

  /**
   * Emits a response on the relay only for ProcessARPC and CancelPayment. Other inputs emit
   * nothing.
   */
  override fun send(message: ReaderInput) {
    when (message) {
      is PaymentFeatureMessage.ProcessARPC -> {
        // Uses the card stored by the last insert or tap. With none stored, the brand is null and
        // this throws IllegalArgumentException.
        val mockCardDescription = mockCardToMockCardDescription(currentMockCard)
        // Always return success if card auth succeeds
        paymentRelay.accept(
            MockReaderResponses.SuccessfulPaymentComplete(
                card = mockCardDescription,
                orderToken = mockreaderCipherText(mockCardDescription.brand, MockReaderCardData.CARD_OK)
            ).response
        )
      }
      is PaymentFeatureMessage.CancelPayment -> {
        // Cancel always reports Success whatever the card state, and it leaves currentMockCard
        // unchanged.
        paymentRelay.accept(
            PaymentFeatureOutput.PaymentFeatureResult(
                PaymentFeatureOutput.PaymentResult.Success,
                PaymentFeatureMessage.CancelPayment
            )
        )
      }
      else -> {
        IllegalStateException("Not implemented in Sandbox")
      }
    }
  }

  override fun connectionId(): CardreaderConnectionId = cardreaderConnectionId

  /**
   * The message is not passed to send. The result comes from the shared responses stream.
   */
  override fun submit(message: ReaderInput): Single<ReaderOutput> {
    return responses.singleOrError()
  }

  /**
   * Maps the card's behavior to the matching EMV auth response, and the token's behavior part
   * matches: CARD_OK, CARD_DECLINED or CARD_EXPIRED.
   */
  private fun MockCard.toOnEmvAuthRequest(): OnEmvAuthRequest {
    val mockCardDescription = mockCardToMockCardDescription(this)
    return when (this.behavior) {
      is MockCardBehavior.Success -> MockReaderResponses.EmvAuth.Success(
          card = mockCardDescription,
          orderToken = mockreaderCipherText(mockCardDescription.brand, MockReaderCardData.CARD_OK)
      ).response

      is MockCardBehavior.Failure.CardDeclined -> MockReaderResponses.EmvAuth.Declined(
          card = mockCardDescription,
          orderToken = mockreaderCipherText(mockCardDescription.brand,
              MockReaderCardData.CARD_DECLINED)
      ).response

      is MockCardBehavior.Failure.CardExpired -> MockReaderResponses.EmvAuth.Expired(
          card = mockCardDescription,
          orderToken = mockreaderCipherText(mockCardDescription.brand,
              MockReaderCardData.CARD_EXPIRED)
      ).response

      else -> throw IllegalArgumentException("Unsupported MockCardBehavior")
    }
  }

  /**
   * The same mapping as toOnEmvAuthRequest, but it builds contactless responses. A behavior added
   * to one mapping is not handled by the other.
   */
  private fun MockCard.toOnContactlessAuthRequest(): OnContactlessEmvAuthRequest {
    val mockCardDescription = mockCardToMockCardDescription(this)
    return when (this.behavior) {
      is MockCardBehavior.Success -> MockReaderResponses.ContactlessAuth.Success(
          card = mockCardDescription,
          orderToken = mockreaderCipherText(mockCardDescription.brand, MockReaderCardData.CARD_OK)
      ).response

      is MockCardBehavior.Failure.CardDeclined -> MockReaderResponses.ContactlessAuth.Declined(
          card = mockCardDescription,
          orderToken = mockreaderCipherText(mockCardDescription.brand,
              MockReaderCardData.CARD_DECLINED)
      ).response

      is MockCardBehavior.Failure.CardExpired -> MockReaderResponses.ContactlessAuth.Expired(
          card = mockCardDescription,
          orderToken = mockreaderCipherText(mockCardDescription.brand,
              MockReaderCardData.CARD_EXPIRED)
      ).response

      else -> throw IllegalArgumentException("Unsupported MockCardBehavior")
    }
  }

  private fun isCardInserted() = currentMockCard != null

  /**
   * Builds the order token from the brand name and the behavior joined by a hyphen, lowercased,
   * with underscores turned into hyphens, and returns its UTF-8 bytes. For example, a brand named
   * VISA and a behavior that prints as CARD_OK give the bytes of visa-card-ok.
   */
  @VisibleForTesting
  fun mockreaderCipherText(brand: Brand, behavior: MockReaderCardData): List<Byte> =
    "${brand.name}-$behavior".lowercase()
        .replace('_', '-')
        .encodeToByteArray()
        .asList()

  /**
   * Turns a mock card's brand into a fixed description with set last-four digits, a set name and
   * an unknown issuer bank. A null card or an unlisted brand throws IllegalArgumentException.
   * Several brands share the same last four digits, so lastFour alone does not identify the brand.
   */
  private fun mockCardToMockCardDescription(mockCard: MockCard?): CardDescription {
    return when (mockCard?.brand) {
      Card.Brand.VISA -> CardDescription(
          brand = CardBrand.VISA,
          lastFour = "1111",
          printedName = "Bart Simpson",
          issuerBank = CardIssuerBank.BANK_UNKNOWN
      )
      Card.Brand.MASTERCARD -> CardDescription(
          brand = CardBrand.MASTER_CARD,
          lastFour = "5100",
          printedName = "Jane Doe",
          issuerBank = CardIssuerBank.BANK_UNKNOWN
      )
      Card.Brand.AMERICAN_EXPRESS -> CardDescription(
          brand = CardBrand.AMERICAN_EXPRESS,
          lastFour = "0009",
          printedName = "Marge Simpson",
          issuerBank = CardIssuerBank.BANK_UNKNOWN
      )
      Card.Brand.DISCOVER -> CardDescription(
          brand = CardBrand.DISCOVER,
          lastFour = "0004",
          printedName = "Homer Simpson",
          issuerBank = CardIssuerBank.BANK_UNKNOWN
      )
      Card.Brand.DISCOVER_DINERS -> CardDescription(
          brand = CardBrand.DISCOVER_DINERS,
          lastFour = "0004",
          printedName = "John Doe",
          issuerBank = CardIssuerBank.BANK_UNKNOWN
      )
      Card.Brand.JCB -> CardDescription(
          brand = CardBrand.JCB,
          lastFour = "5841",
          printedName = "Ned Flanders",
          issuerBank = CardIssuerBank.BANK_UNKNOWN
      )
      Card.Brand.CHINA_UNIONPAY -> CardDescription(
          brand = CardBrand.UNION_PAY,
          lastFour = "0000",
          printedName = "Lee Morrow",
          issuerBank = CardIssuerBank.BANK_UNKNOWN
      )
      Card.Brand.SQUARE_GIFT_CARD -> CardDescription(
          brand = CardBrand.SQUARE_GIFT_CARD_V2,
          lastFour = "0000",
          printedName = "Nelson Muntz",
          issuerBank = CardIssuerBank.BANK_UNKNOWN
      )
      Card.Brand.INTERAC -> CardDescription(
          brand = CardBrand.INTERAC,
          lastFour = "1111",
          printedName = "Dana Whitfield",
          issuerBank = CardIssuerBank.BANK_UNKNOWN
      )
      Card.Brand.SQUARE_CAPITAL_CARD -> CardDescription(
          brand = CardBrand.SQUARE_CAPITAL_CARD,
          lastFour = "1111",
          printedName = "Ralph Wiggum",
          issuerBank = CardIssuerBank.BANK_UNKNOWN
      )
      else -> throw IllegalArgumentException("Unsupported MockCardBrand")
    }
  }
}
