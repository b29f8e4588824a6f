/*
 * Represents a connected smart card reader in sandbox mode whose reported state is fixed at
 * construction and whose messaging is delegated to a MockReaderCardMessenger. messages is the
 * messenger's responses stream and sendMessage forwards to its send, so card events raised on the
 * messenger reach whoever subscribes here. Most status values default to a charged, untampered,
 * error-free reader with no firmware update available.
 */
package com.squareup.sdk.mobilepayments.mockreader

import com.squareup.cardreader.CardreaderType
import com.squareup.cardreader.PowerFeatureOutput
import com.squareup.cardreader.ReaderError
import com.squareup.cardreader.ReaderMessage.ReaderInput
import com.squareup.cardreader.ReaderMessage.ReaderOutput
import com.squareup.cardreaders.BatteryLevel
import com.squareup.cardreaders.BatteryState
import com.squareup.cardreaders.Cardreader
import com.squareup.cardreaders.CardreaderConnectionId
import com.squareup.cardreaders.CardreaderFeatures
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.cardreaders.FirmwareUpdateReadiness
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.Readiness
import com.squareup.cardreaders.SecureSessionType
import com.squareup.cardreaders.TamperState

import io.reactivex.Observable

internal class MockReaderConnectedSmart(
  identifier: CardreaderIdentifier,
  override val type: CardreaderType,
  override val serialNumber: String,
  override val firmwareVersion: String = "1.33.7",
  override val batteryState: BatteryState = BatteryState.HasBattery(
      batteryMode = PowerFeatureOutput.BatteryMode.BATTERY_MODE_CHARGED,
      percentage = 100,
      batteryLevel = BatteryLevel.FULL,
      numberOfCycles = 5,
      averageCurrent = -34,
      temperature = 26,
      isCharging = false
  ),
  override val fwupState: FirmwareUpdateReadiness =
    FirmwareUpdateReadiness.NoUpdateAvailable(),
  override val cardInserted: Boolean,
  val mockReaderCardMessenger: MockReaderCardMessenger,
  override val tamperState: TamperState = TamperState.NotTampered,
  override val errors: Set<ReaderError> = emptySet(),
  override val name: String = identifier.name
) : Cardreader.Connected.ConnectedSmart() {

  /**
   * The connection id is always 1, independent of the id the messenger was built with.
   */
  override val cardreaderConnectionId: CardreaderConnectionId =
    CardreaderConnectionId(
        connectionId = 1,
        cardreaderIdentifier = identifier
    )

  override val messages: Observable<ReaderOutput> = mockReaderCardMessenger.responses

  /**
   * cardInserted is read once, at construction, so this readiness does not follow later insertions
   * or removals on the messenger.
   */
  override val interactionReadiness: InteractionReadiness = InteractionReadiness(
      connectionReadiness = Readiness.Ready.Online,
      tapsReadiness = Readiness.Ready.Online,
      contactlessReadiness = Readiness.NotReady.NotConnected,
      paymentMethodsReadiness = Readiness.NotReady.NotConnected,
      softwareReadiness = Readiness.Ready.Online,
      cardInserted = cardInserted
  )

  /**
   * A fixed capability set. hasBattery has a private setter that this object never calls, so it
   * stays false.
   */
  override val cardreaderFeatures: CardreaderFeatures = object : CardreaderFeatures {
    override val supportsEmvDips = true
    override val supportsEmvTaps = true
    override val supportsEmvStoreAndForward = true
    override val supportsSwipes = true
    override val supportsTmnTaps = true
    override var hasBattery = false
      private set
    override val secureSessionType = SecureSessionType.None
    override val supportsNfcTimeouts = true
    override val supportsFirmwareUpdate = true
    override val supportsTamper = true
    override val supportsCoreDump = true
    override val supportsRecord = true
  }

  /**
   * Responses to the message are not returned here. They arrive on messages through the
   * messenger's relay.
   */
  override fun sendMessage(message: ReaderInput) {
    mockReaderCardMessenger.send(message)
  }

  // No-op for the mock reader
  override fun identify() {
  }

  /**
   * Readers are equal when they are the same class and their identifier names match. Type, serial
   * number, battery and card state are ignored.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as MockReaderConnectedSmart

    if (identifier.name != other.identifier.name) return false
    return true
  }

  /**
   * Hashes the identifier name alone, the one field equals compares, so equal readers hash alike.
   */
  override fun hashCode(): Int {
    return identifier.name.hashCode()
  }
}
