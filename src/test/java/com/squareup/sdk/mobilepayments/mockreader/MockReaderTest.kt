/*
 * Checks the mock reader through its messenger. Each test moves cards or sends inputs, then
 * inspects what the reader's messages stream emitted. JUnit builds a new instance for every test,
 * so each starts with a fresh messenger, reader and recording.
 */
package com.squareup.sdk.mobilepayments.mockreader

import com.squareup.cardreader.CardDescription
import com.squareup.cardreader.CardreaderType
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnCardPresenceChanged
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnContactlessEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentComplete
import com.squareup.cardreader.PaymentFeatureOutput.PaymentFeatureResult
import com.squareup.cardreader.PaymentFeatureOutput.PaymentResult
import com.squareup.cardreader.ReaderMessage.ReaderInput
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCard
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardBehavior
import com.squareup.sdk.mobilepayments.payment.Card

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MockReaderTest {
  private val identifier = CardreaderIdentifier("Mock Reader")
  private val messenger = MockReaderCardMessenger(connectionId = 1, identifier = identifier)
  private val reader = newReader(messenger)
  /**
   * Subscribing in the field initializer records from the reader's creation, before any test moves
   * a card.
   */
  private val messages = reader.messages.test()
  private val visa = MockCard(Card.Brand.VISA, MockCardBehavior.Success)

  /**
   * Kept as a helper so the equality test can build a second reader over another messenger with
   * the same identifier.
   */
  private fun newReader(messenger: MockReaderCardMessenger) = MockReaderConnectedSmart(
      identifier = identifier,
      type = CardreaderType.SMART_READER,
      serialNumber = "MOCK-0001",
      cardInserted = messenger.cardInserted,
      mockReaderCardMessenger = messenger
  )

  private fun assertCard(card: CardDescription, lastFour: String, printedName: String) {
    assertEquals(lastFour, card.lastFour)
    assertEquals(printedName, card.printedName)
  }

  /**
   * Gives the UTF-8 bytes as a List<Byte>, the type of orderToken, so assertEquals compares
   * contents. For example, "visa-card-ok" gives 12 bytes.
   */
  private fun token(text: String) = text.encodeToByteArray().asList()

  /**
   * The second insert comes while the Mastercard is still in, so it adds nothing. The result is
   * exactly one presence change and then one auth request, both for the first card.
   */
  @Test fun dipAnnouncesPresenceThenAuthRequestAndIgnoresSecondInsert() {
    messenger.insertCard(MockCard(Card.Brand.MASTERCARD, MockCardBehavior.Success))
    messenger.insertCard(visa)

    assertEquals(2, messages.valueCount())
    assertEquals(OnCardPresenceChanged(true, false), messages.values()[0])
    val auth = messages.values()[1] as OnEmvAuthRequest
    assertCard(auth.card, "5100", "Jane Doe")
    assertEquals(token("master-card-card-ok"), auth.orderToken)
    assertTrue(messenger.cardInserted)
  }

  @Test fun behaviorPicksTokenOnDipAndTap() {
    // mapOf keeps insertion order, so expected.values lines up with the order in which the loop
    // produces tokens.
    val expected = mapOf(
        MockCardBehavior.Success to "visa-card-ok",
        MockCardBehavior.Failure.CardDeclined to "visa-card-declined",
        MockCardBehavior.Failure.CardExpired to "visa-card-expired"
    )
    for ((behavior, text) in expected) {
      messenger.insertCard(MockCard(Card.Brand.VISA, behavior))
      // Removing after each dip and tap is needed, or the next card would be ignored.
      messenger.removeCard()
      messenger.startContactlessPayment(MockCard(Card.Brand.VISA, behavior))
      messenger.removeCard()
    }

    val dips = messages.values().filterIsInstance<OnEmvAuthRequest>().map { it.orderToken }
    val taps =
      messages.values().filterIsInstance<OnContactlessEmvAuthRequest>().map { it.orderToken }
    assertEquals(expected.values.map(::token), dips)
    assertEquals(expected.values.map(::token), taps)
  }

  @Test fun tapGivesOnlyContactlessAuthRequestAndIsIgnoredWhileCardIsIn() {
    messenger.startContactlessPayment(visa)
    messenger.startContactlessPayment(MockCard(Card.Brand.JCB, MockCardBehavior.Success))
    messenger.insertCard(visa)

    // A tap emits no presence change. While the tapped card counts as in, both the second tap and
    // the dip are ignored, which leaves one output.
    assertEquals(1, messages.valueCount())
    val auth = messages.values()[0] as OnContactlessEmvAuthRequest
    assertCard(auth.card, "1111", "Bart Simpson")
    assertEquals(token("visa-card-ok"), auth.orderToken)
  }

  @Test fun processArpcCompletesPaymentWithCardOkTokenAndNeedsACard() {
    assertThrows(IllegalArgumentException::class.java) {
      reader.sendMessage(PaymentFeatureMessage.ProcessARPC)
    }

    val declined = MockCard(Card.Brand.AMERICAN_EXPRESS, MockCardBehavior.Failure.CardDeclined)
    messenger.insertCard(declined)
    // The Amex is declined, yet the completion carries the card-ok token, so ProcessARPC does not
    // look at the behavior.
    reader.sendMessage(PaymentFeatureMessage.ProcessARPC)

    val complete = messages.values().last() as OnPaymentComplete
    assertCard(complete.card, "0009", "Marge Simpson")
    assertEquals(token("american-express-card-ok"), complete.orderToken)
  }

  @Test fun cancelPaymentAnswersSuccessAndOtherInputsGiveNoOutput() {
    reader.sendMessage(object : ReaderInput {})
    reader.sendMessage(PaymentFeatureMessage.CancelPayment)

    // The anonymous input gives nothing, so the only value is the cancel result. assertValuesOnly
    // also fails on any error or completion.
    messages.assertValuesOnly(
        PaymentFeatureResult(PaymentResult.Success, PaymentFeatureMessage.CancelPayment)
    )
  }

  @Test fun removeAnnouncesAbsenceAndLetsANewCardBeDipped() {
    messenger.startContactlessPayment(visa)
    messenger.removeCard()
    messenger.insertCard(visa)

    // Index 0 is the tap's auth request, 1 the removal, 2 the dip's presence change and 3 its auth
    // request.
    assertEquals(OnCardPresenceChanged(false, false), messages.values()[1])
    assertTrue(messages.values()[3] is OnEmvAuthRequest)
  }

  @Test fun readerPassesMessagesAndIsEqualByIdentifierName() {
    val other = newReader(MockReaderCardMessenger(connectionId = 2, identifier = identifier))

    messenger.insertCard(visa)
    reader.sendMessage(PaymentFeatureMessage.ProcessARPC)

    assertTrue(messages.values().last() is OnPaymentComplete)
    // Readers with different connection ids but one identifier are equal. Their hash codes agree
    // too, since the set keeps only one.
    assertEquals(reader, other)
    assertEquals(1, setOf(reader, other).size)
  }
}
