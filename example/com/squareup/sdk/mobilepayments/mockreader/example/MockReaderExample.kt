/*
 * Builds a mock smart reader over one card messenger, prints its state and every output it emits,
 * then runs each card given as an argument through a dip with ProcessARPC and a tap with
 * CancelPayment. A last ProcessARPC with no card shows the error path. The card is removed after
 * each step because the mock ignores a new dip or tap while a card is still in.
 */
package com.squareup.sdk.mobilepayments.mockreader.example

import com.squareup.cardreader.CardDescription
import com.squareup.cardreader.CardreaderType
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnCardPresenceChanged
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnContactlessEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentComplete
import com.squareup.cardreader.ReaderMessage.ReaderOutput
import com.squareup.cardreaders.BatteryState
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.sdk.mobilepayments.mockreader.MockReaderCardMessenger
import com.squareup.sdk.mobilepayments.mockreader.MockReaderConnectedSmart
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCard
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardBehavior
import com.squareup.sdk.mobilepayments.payment.Card

/**
 * Example: connects a mock reader, then for each card given as BRAND:BEHAVIOR (VISA:ok when none
 * is given) dips it and completes the payment, then taps it and cancels, printing each output.
 */
fun main(args: Array<String>) {
  val identifier = CardreaderIdentifier("Mock Reader")
  val messenger = MockReaderCardMessenger(connectionId = 1, identifier = identifier)
  val reader = MockReaderConnectedSmart(
      identifier = identifier,
      type = CardreaderType.SMART_READER,
      serialNumber = "MOCK-0001",
      cardInserted = messenger.cardInserted,
      mockReaderCardMessenger = messenger
  )
  // The cast throws ClassCastException if the reader reports any BatteryState other than
  // HasBattery.
  val battery = reader.batteryState as BatteryState.HasBattery
  println(
      "${reader.name}: firmware ${reader.firmwareVersion}, battery ${battery.percentage}%, " +
          "card inserted ${reader.cardInserted}"
  )
  // Subscribed before any card moves, so the loop's outputs are printed as they come.
  reader.messages.subscribe { println("  ${describe(it)}") }

  // map parses every argument before the loop starts, so one bad argument stops the program before
  // any card is dipped. With no arguments, a single successful Visa is used.
  for (card in args.ifEmpty { arrayOf("VISA:ok") }.map(::parseMockCard)) {
    println("Dip ${card.brand} ${card.behavior}, then ProcessARPC")
    messenger.insertCard(card)
    // The tests expect the resulting OnPaymentComplete to carry the card-ok token even for a
    // declined or expired card.
    reader.sendMessage(PaymentFeatureMessage.ProcessARPC)
    messenger.removeCard()
    println("Tap ${card.brand} ${card.behavior}, then CancelPayment")
    messenger.startContactlessPayment(card)
    reader.sendMessage(PaymentFeatureMessage.CancelPayment)
    messenger.removeCard()
  }

  println("ProcessARPC with no card present")
  // Every card was removed in the loop, so this ProcessARPC has no card and throws
  // IllegalArgumentException, which is printed instead of ending the program.
  try {
    reader.sendMessage(PaymentFeatureMessage.ProcessARPC)
  } catch (e: IllegalArgumentException) {
    println("  $e")
  }
}

/**
 * Both parts are read without regard to case, split at the first colon, and the behavior is
 * checked first. For example, "mastercard:Declined" gives MASTERCARD with CardDeclined. With no
 * colon, the whole text is used for both parts, so "VISA" fails on its behavior.
 */
private fun parseMockCard(arg: String): MockCard {
  val behavior = when (arg.substringAfter(':').lowercase()) {
    "ok" -> MockCardBehavior.Success
    "declined" -> MockCardBehavior.Failure.CardDeclined
    "expired" -> MockCardBehavior.Failure.CardExpired
    else -> throw IllegalArgumentException("$arg: give BRAND:ok, BRAND:declined or BRAND:expired")
  }
  return MockCard(Card.Brand.valueOf(arg.substringBefore(':').uppercase()), behavior)
}

private fun describe(output: ReaderOutput): String = when (output) {
  is OnCardPresenceChanged -> "OnCardPresenceChanged: card present ${output.cardPresent}"
  is OnEmvAuthRequest -> "OnEmvAuthRequest: ${describe(output.card, output.orderToken)}"
  is OnContactlessEmvAuthRequest ->
    "OnContactlessEmvAuthRequest: ${describe(output.card, output.orderToken)}"
  is OnPaymentComplete -> "OnPaymentComplete: ${describe(output.card, output.orderToken)}"
  else -> output.toString()
}

/**
 * The order token is UTF-8 text in byte form, so decoding shows it directly, for example
 * visa-card-ok.
 */
private fun describe(card: CardDescription, orderToken: List<Byte>) =
  "card ${card.lastFour}, ${card.printedName}, token ${orderToken.toByteArray().decodeToString()}"
